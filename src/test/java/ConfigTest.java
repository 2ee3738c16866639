import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigTest {

    // a name with no value reads the MIDlet's JAD property; getManifestValue reads only the JAD
    @Test
    public void anUnsetNameReadsTheJad() throws Exception {
        // start() loads the MIDlet, and with it its JAD properties.
        Emulator.start();
        assertEquals("plain", Config.getString("canvasType"));
        assertTrue(Config.getBoolean("customSoftKeys", false));
        // A set value overrides the JAD for getString, while getManifestValue still reads the JAD.
        Config.setValue("MIDlet-Vendor", "Other");
        assertEquals("Other", Config.getString("MIDlet-Vendor"));
        assertEquals("Mobi", Config.getManifestValue("MIDlet-Vendor"));
        // Setting null removes the override, so the JAD value is read again.
        Config.setValue("MIDlet-Vendor", null);
        assertEquals("Mobi", Config.get("MIDlet-Vendor"));
        assertNull(Config.getManifestValue("t.none"));
        assertEquals("d", Config.getString("t.none", "d"));
        // A name with neither a value nor a JAD property is not known.
        assertFalse(Config.isKnown("t.none"));
    }

    // lookup/resolve and the number getters read a set name's value, else the name as a literal, else the default
    @Test
    public void numbersReadTheValueElseTheLiteralElseTheDefault() {
        // An unset name resolves to itself, so a numeric name like "12" reads as its own number.
        assertEquals("t.n", Config.lookup("t.n"));
        assertEquals(3, Config.getInt("t.n", 3));
        assertEquals(12, Config.getInt("12", 0));
        // The spaces stay in the raw value; getInt and getSeconds read it as 7.
        Config.setValue("t.n", " 7 ");
        assertEquals(" 7 ", Config.resolve("t.n"));
        assertEquals(7, Config.getInt(Config.lookup("t.n"), 0));
        assertEquals(7L, Config.getSeconds("t.n"));
        // Beyond int range, so only getLong can read it.
        Config.setValue("t.n", "5000000000");
        assertEquals(5000000000L, Config.getLong("t.n", 0L));
        Config.setValue("t.n", "x");
        // An unparsable value falls back to the default.
        assertEquals(3, Config.getInt("t.n", 3));
    }

    // getBoolean follows AttributeReader.readBoolean; an unset name is a literal only if T/F/1/0/true/false
    @Test
    public void booleansFollowReadBoolean() {
        String[] values = { "", "0", "f", "F", "false", "T", "1", "yes" };
        for (int i = 0; i < values.length; i++) {
            Config.setValue("t.b", values[i]);
            // The default passed is always the opposite of the expected result, so a default
            // cannot make this pass; "" counts as false and "yes" as true.
            assertEquals(values[i], i >= 5, Config.getBoolean("t.b", i < 5));
            assertEquals(values[i], i >= 5, new AttributeReader(values[i]).readBoolean());
        }
        assertTrue(Config.getBoolean("T", false) && Config.getBoolean("1", false) && Config.getBoolean("true", false));
        assertFalse(Config.getBoolean("F", true) || Config.getBoolean("0", true) || Config.getBoolean("false", true));
        // An unset name that is not a boolean literal gives the default.
        assertTrue(Config.getBoolean("t.unset", true));
        assertFalse(Config.getBoolean("t.unset", false));
    }

    // a value written under one writer name is read under every getter name
    @Test
    public void everyWriterIsReadByEveryGetter() {
        // Each name is written by a different writer, and the loop reads all of them through every
        // getter.
        Config.set("t.1", "1");
        Config.setValue("t.2", "2");
        Config.setString("t.3", "3");
        Config.setVariable("t.4", "4");
        Config.setInt("t.5", 5);
        for (int i = 1; i <= 5; i++) {
            String n = "t." + i, v = String.valueOf(i);
            String[] reads = { Config.get(n), Config.getString(n), Config.getString(n, "d"), Config.getText(n),
                    Config.getText(n, "d"), Config.getVariable(n, "d"), Config.getSetting(n, "d"),
                    Config.getStringOrDefault(n, "d"), Config.readStringOrDefault(n, "d"),
                    Config.getStringOrNull(n, null), Config.readDefault(n), Config.getPostString(n), Config.lookup(n) };
            for (String read : reads) {
                assertEquals(n, v, read);
            }
            assertEquals(i, Config.getInt(n, 0));
        }
    }
}
