package ice.util.alg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class HashArrayTest {

    @Test
    void comparatorDecidesWhichKeysAreTheSame() {
        HashArray ids = new HashArray();
        ids.setComparator(SysComparator.instance);
        String a = new String("k"), b = new String("k");
        ids.put(a, "A");
        ids.put(b, "B");
        assertEquals(2, ids.size());
        assertEquals("A", ids.get(a));
        assertNull(ids.get("other"));

        HashArray names = new HashArray();
        names.setComparator(new Comparator() {
            public boolean equals(Object o, Object p) { return ((String) o).equalsIgnoreCase((String) p); }
            public int hashCode(Object o) { return ((String) o).toLowerCase().hashCode(); }
        });
        names.put("Content-Type", "text/html");
        names.put("CONTENT-TYPE", "text/plain");
        assertEquals(1, names.size());
        assertEquals("text/plain", names.get("content-type"));
        names.remove("content-TYPE");
        assertFalse(names.has("Content-Type"));
    }
}
