/*
 * Holds one CRM task's values, filled through setters and read through getters that never return
 * null; no setter checks or converts what it stores.
 */
package pl.com.rennemex.android.mobile;

/**
 * Fields common to the CRM tasks (meetings and phone calls), all kept as strings. A getter gives
 * "" for a field never set or set to null, such as a NULL database column.
 */
public class CrmTaskModel {

// members ----------------------------------------------------------------------------------------

    private String id;
    private String uuid;
    private String extID;
    private String type;
    private String action;
    private String status;
    /**
     * Dates are kept as text in whatever form the setter got; nothing here parses them or orders
     * startDate against endDate.
     */
    private String date;
    private String startDate;
    private String endDate;
    private String notes;
    private String customerId;
    private String customerName;
    private String address;
    /**
     * Kept as one string; any split into separate numbers is left to the reader.
     */
    private String phones;

// properties -------------------------------------------------------------------------------------

    private static String orEmpty(String value) {
        // An empty string given to a setter comes back as it is, so it can't be told apart from a
        // field left unset.
        return value == null ? "" : value;
    }

    /**
     * Each pair below follows one pattern: the getter passes the field through orEmpty, and the
     * setter stores the value unchanged, null included.
     */
    public String getId() { return orEmpty(id); }
    public void setId(String id) { this.id = id; }

    public String getUuid() { return orEmpty(uuid); }
    public void setUuid(String uuid) { this.uuid = uuid; }

    public String getExtID() { return orEmpty(extID); }
    public void setExtID(String extID) { this.extID = extID; }

    public String getType() { return orEmpty(type); }
    public void setType(String type) { this.type = type; }

    public String getAction() { return orEmpty(action); }
    public void setAction(String action) { this.action = action; }

    public String getStatus() { return orEmpty(status); }
    public void setStatus(String status) { this.status = status; }

    public String getDate() { return orEmpty(date); }
    public void setDate(String date) { this.date = date; }

    public String getStartDate() { return orEmpty(startDate); }
    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return orEmpty(endDate); }
    public void setEndDate(String endDate) { this.endDate = endDate; }

    public String getNotes() { return orEmpty(notes); }
    public void setNotes(String notes) { this.notes = notes; }

    public String getCustomerId() { return orEmpty(customerId); }
    public void setCustomerId(String customerId) { this.customerId = customerId; }

    public String getCustomerName() { return orEmpty(customerName); }
    public void setCustomerName(String customerName) { this.customerName = customerName; }

    public String getAddress() { return orEmpty(address); }
    public void setAddress(String address) { this.address = address; }

    public String getPhones() { return orEmpty(phones); }
    public void setPhones(String phones) { this.phones = phones; }
}
