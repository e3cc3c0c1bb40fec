/*
 * Holds a vehicle's display name and entry count, and its toString gives the row text an
 * ArrayAdapter shows, such as "name (3 entries)".
 */
package uk.co.zentano.mpgcalc;

public class Vehicle {

    private String m_sVehicleName;
    private int m_iRecordCount;

    public Vehicle(String sVehicleName, int iRecordCount) {
        m_sVehicleName = sVehicleName;
        m_iRecordCount = iRecordCount;
    }

    @Override
    public String toString()
    {
        return m_sVehicleName + " (" + m_iRecordCount + " entries)";
    }

    /**
     * Overwrites both fields, so a slot built with a default name can take database values later.
     */
    public void setData(String sVehicleName, int iRecordCount) {
        m_sVehicleName = sVehicleName;
        m_iRecordCount = iRecordCount;
    }

    public String vehicleName() { return m_sVehicleName; }
}
