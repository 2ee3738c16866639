import com.nokia.mid.commdb.CommDBException;
import com.nokia.mid.commdb.CommsTable;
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
            catch (CommDBException e1)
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
        IAPTable ix = new IAPTable();
        ((CommsTable) ix).open();
        try
        {
            return ((CommsTable) ix).findByName(apnName);
        }
        finally
        {
            ((CommsTable) ix).close();
        }
    }
}
