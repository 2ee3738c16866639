/*
 * Builds an optional connection-string suffix that names an access point. It reads the APN name
 * from a system property, opens the IAP table to look up that name's numeric id, and returns
 * ";APNId=<id>". A missing or empty property, a lookup id of -3, or any exception gives an empty
 * string instead.
 */
import com.nokia.mid.commdb.CommDBException;
import com.nokia.mid.commdb.IAPTable;

public final class ApnLookup
{
    public static String getApnSuffix()
    {
        String result = "";
        String apnName = System.getProperty("nokia.apn.name");
        if (apnName != null && !apnName.equals(""))
        {
            int apnId;
            try
            {
                apnId = lookupApnId(apnName);
                if (apnId != -3)
                {
                    result = new StringBuffer()
                        .append(";APNId=")
                        .append(apnId)
                        .toString();
                }
            }
            catch (CommDBException e)
            {
                return result;
            }
            catch (Exception e)
            {
                return result;
            }
        }
        return result;
    }

    private static int lookupApnId(String apnName)
        throws CommDBException
    {
        IAPTable table = new IAPTable();
        table.open();
        try
        {
            return table.findByName(apnName);
        }
        finally
        {
            // Closing in finally releases the table even when findByName throws, so a failed
            // lookup never leaves it open.
            table.close();
        }
    }
}
