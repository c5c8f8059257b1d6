package games.my.mrgs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The MRGS list: nested dictionaries are MRGSMaps, nested lists MRGSLists.
 */
public class MRGSList extends ArrayList<Object> {

    public MRGSList() {
    }

    public MRGSList(Collection<?> items) {
        super(items);
    }
}
