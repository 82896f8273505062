/*
 * Builds one product info transfer object per descriptor in a newly started product registry,
 * attaching each patch that a newly started patch registry lists under that product's id. Both
 * registries are started before the try and stopped in its finally block, so once the loop begins
 * they are stopped whether it returns or throws.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.PatchInfoDTO;
import com.ibm.team.repository.service.internal.dto.ProductInfoDTO;
import com.ibm.team.repository.service.productregistry.IPatchElementDescriptor;
import com.ibm.team.repository.service.productregistry.IProductElementDescriptor;
import com.ibm.team.repository.service.productregistry.PatchRegistry;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.util.List;

public class ProductRegistryRestService extends AbstractService implements IProductRegistryRestService {

    public ProductInfoDTO[] getAllProductInfo() {

        PatchRegistry patchRegistry  = new PatchRegistry();
        patchRegistry.start();
        ProductRegistry registry = new ProductRegistry();
        registry.start();
        try {
        List<IProductElementDescriptor> descriptors = registry.getDescriptors();
        // The array is sized from the descriptor list and pos fills each slot once, in list order,
        // so an empty registry returns an empty array.
        ProductInfoDTO results[] = new ProductInfoDTO[descriptors.size()];
        
        int pos = 0;
        for (IProductElementDescriptor descriptor : descriptors) {
            ProductInfoDTO dto = DtoFactory.eINSTANCE.createProductInfoDTO();
            dto.setId(descriptor.getIdAttribute());
            dto.setName(descriptor.getNameAttribute());
            dto.setBuildId(descriptor.getBuildId());
            dto.setVersion(descriptor.getVersionAttribute());
            // Patches are looked up by the same id attribute that is stored on the DTO.
            for (IPatchElementDescriptor patch : patchRegistry.getPatches(descriptor.getIdAttribute())) {
                PatchInfoDTO patchDto = DtoFactory.eINSTANCE.createPatchInfoDTO();
                patchDto.setBuildId(patch.getBuildId());
                patchDto.setId(patch.getId());
                patchDto.setName(patch.getName());
                patchDto.setVersion(patch.getVersion());
                dto.getPatches().add(patchDto);
            }
            
            results[pos++] = dto;
        }
        
        return results;
        } finally {
            // Stops the registries in the reverse order of starting them.
            registry.stop();
            patchRegistry.stop();
        }

    }

}
