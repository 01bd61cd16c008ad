/*
 * Pairs a state string with a list of location records; both start empty rather than null.
 */
package tw.talmelio.gprs.pojo;

import java.util.ArrayList;
import java.util.List;

public class HistoryLocationResponsePOJO {
    public String state = "";
    public List<HistoryLocationPOJO> gps = new ArrayList<HistoryLocationPOJO>();
}
