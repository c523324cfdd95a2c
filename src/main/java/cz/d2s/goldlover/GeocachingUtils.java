package cz.d2s.goldlover;

public class GeocachingUtils {

    private static final String BASE31 = "0123456789ABCDEFGHJKMNPQRTVWXYZ";

    /**
     * The numeric id of a GC code: up to four hexadecimal digits (GC1 to GCFFFF) are the id itself,
     * longer codes and those from GCG000 on are base 31 less 411120 (so GCG000 is 65536).
     */
    public static long cacheCodeToCacheId(String code) {
        String value = code.toUpperCase().replaceFirst("^GC", "");
        if (value.length() <= 4 && value.matches("[0-9A-F]+"))
            return Long.parseLong(value, 16);

        long id = 0;
        for (char c : value.toCharArray())
            id = id * 31 + BASE31.indexOf(c);
        return id - 411120;
    }
}
