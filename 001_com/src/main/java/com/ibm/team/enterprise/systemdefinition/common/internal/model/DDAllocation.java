/*
 * Declares the internal data contract for a DD allocation helper. It extends both the repository
 * Helper type and the public IDDAllocation interface, so one object serves both the storage view
 * and the public view. Every property comes as a get/set/unset/isSet group: strings, booleans,
 * ints, an OutputNameKind enum and two nested model objects (an IDataDefinitionEntry and an
 * IHFSDD). The interface itself imposes no order of calls.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.model;

import com.ibm.team.enterprise.systemdefinition.common.model.IDDAllocation;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.IHFSDD;
import com.ibm.team.enterprise.systemdefinition.common.model.OutputNameKind;
import com.ibm.team.repository.common.model.Helper;

public interface DDAllocation extends Helper, IDDAllocation {

	public String getName();
	public void setName(String name);
	public void unsetName();
	public boolean isSetName();

	/**
	 * This property and getHfs hold other model objects rather than plain values. Of the two, only
	 * hfs has a matching navigation field in BaseDDAllocationQueryModel.
	 */
	public IDataDefinitionEntry getDataDefinitionEntry();
	public void setDataDefinitionEntry(IDataDefinitionEntry dataDefinitionEntry);
	public void unsetDataDefinitionEntry();
	public boolean isSetDataDefinitionEntry();

	/**
	 * For boolean and int properties the getter cannot return null. The paired isSet method is
	 * therefore the only member of each group that reports whether a value is present, as opposed
	 * to false or zero.
	 */
	public boolean isMember();
	public void setMember(boolean member);
	public void unsetMember();
	public boolean isSetMember();

	public boolean isKeep();
	public void setKeep(boolean keep);
	public void unsetKeep();
	public boolean isSetKeep();

	public boolean isMod();
	public void setMod(boolean mod);
	public void unsetMod();
	public boolean isSetMod();

	public boolean isOutput();
	public void setOutput(boolean output);
	public void unsetOutput();
	public boolean isSetOutput();

	public boolean isPublish();
	public void setPublish(boolean publish);
	public void unsetPublish();
	public boolean isSetPublish();

	public OutputNameKind getOutputNameKind();
	public void setOutputNameKind(OutputNameKind outputNameKind);
	public void unsetOutputNameKind();
	public boolean isSetOutputNameKind();

	public String getOutputName();
	public void setOutputName(String outputName);
	public void unsetOutputName();
	public boolean isSetOutputName();

	public String getInstream();
	public void setInstream(String instream);
	public void unsetInstream();
	public boolean isSetInstream();

	public String getCondition();
	public void setCondition(String condition);
	public void unsetCondition();
	public boolean isSetCondition();

	public boolean isSequential();
	public void setSequential(boolean sequential);
	public void unsetSequential();
	public boolean isSetSequential();

	public String getDeployType();
	public void setDeployType(String deployType);
	public void unsetDeployType();
	public boolean isSetDeployType();

	public boolean isUsedAsInput();
	public void setUsedAsInput(boolean usedAsInput);
	public void unsetUsedAsInput();
	public boolean isSetUsedAsInput();

	/**
	 * publishType, consolidateLog and compact are plain ints. No range is declared at this level,
	 * so the signatures accept any int value.
	 */
	public int getPublishType();
	public void setPublishType(int publishType);
	public void unsetPublishType();
	public boolean isSetPublishType();

	public int getConsolidateLog();
	public void setConsolidateLog(int consolidateLog);
	public void unsetConsolidateLog();
	public boolean isSetConsolidateLog();

	public int getCompact();
	public void setCompact(int compact);
	public void unsetCompact();
	public boolean isSetCompact();

	public IHFSDD getHfs();
	public void setHfs(IHFSDD hfs);
	public void unsetHfs();
	public boolean isSetHfs();

}
