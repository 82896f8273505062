package jalvetec.com.ibm.rdm.fronting.server.common.tagCount;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the count entries in list order; serializing writes them in that same order.
 */
public class TagCount {

    protected List<Count> count;

    /**
     * Gets the value of the count property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the count property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCount().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Count }
     * 
     * 
     */
    public List<Count> getCount() {
        // Created on first access, so callers never see null and an empty TagCount serializes as
        // an empty tagCount element.
        if (count == null) {
            count = new ArrayList<Count>();
        }
        return this.count;
    }

}
