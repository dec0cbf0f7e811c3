/*
 * Matches strings against wildcard patterns in which each '*' stands for any run of characters,
 * and reports how much of a string the fixed text of the pattern covers. The constructor splits
 * the pattern once into a prefix, middle parts and a suffix, and sets flags for the special cases.
 * matches compares the prefix and suffix in place and then finds the middle parts from left to
 * right. getMatches repeats that walk to find where the last fixed part ends, and comp orders two
 * compiled patterns. ignoreCase is set after construction and applies to the exact, prefix and
 * suffix comparisons.
 */
package com.fensalor.web.container;

/**
 * Compile a wildcard pattern and match with String.
 * Special characters other than '*' are not supported.
 *
 */
class Regexp {
    // Regular expression
    String exp;

    // The fixed parts at the beginning and end
    String prefix, suffix;

    // The exact length
    int prefixLen, suffixLen, totalLen;

    // The fixed parts in the middle
    String[] mids;

    /** whether ignore case */
    boolean ignoreCase;

    /**
     * Set only for the pattern "", which then matches nothing but the one-character string "/".
     */
    boolean emptyPattern = false;
    boolean endWithWildcard = false;
    boolean endWithSlashWildcard = false;
    boolean exact;

    private boolean ignoreLastSlash = false;

    /**
     * Example: "a*b*c" gives prefix "a", mids {"b"}, suffix "c" and totalLen 3, the count of
     * characters that any match must contain.
     */
    Regexp(String s) {
        int nmids, firstst, lastst, pos, npos, i;
        exp = s;

        if (s.length() == 0) {
            emptyPattern = true;
            return;
        }
        endWithWildcard = s.endsWith("*");
        endWithSlashWildcard = s.endsWith("/*");

        firstst = s.indexOf('*');
        lastst = s.lastIndexOf('*');

        if (firstst < 0) {
            totalLen = s.length();
            exact = true;
        } else {
            prefix = s.substring(0, firstst);
            prefixLen = firstst;
            if (endWithSlashWildcard && prefixLen + 1 == s.length())
                ignoreLastSlash = true;
            suffix = s.substring(lastst + 1);
            suffixLen = suffix.length();

            totalLen = prefixLen + suffixLen;

            // Counts the stars after the first one up to the last one; each of them closes one
            // middle part.
            for (nmids = 0, pos = firstst; pos < lastst && pos >= 0;
                    pos = s.indexOf('*', pos + 1))
                nmids++;
            if (nmids > 0) {
                mids = new String[nmids];

                for (pos = firstst, i = 0; i < nmids; i++) {
                    pos++;
                    npos = s.indexOf('*', pos);
                    // Two stars in a row ("**") give an empty middle part; its array slot holds
                    // the empty string.
                    mids[i] = "";
                    if (pos < npos) {
                        mids[i] = s.substring(pos, npos);
                        if (endWithSlashWildcard && i == nmids - 1
                                && npos + 1 == s.length())
                            ignoreLastSlash = true;
                        totalLen += mids[i].length();
                    }
                    pos = npos;
                }
            }
        }
    }

    /**
     * {@link #matches(String, int, int)}
     */
    final boolean matches(String s) {
        return matches(s, 0, s.length());
    }

    /**
     * Returns true when the string is matched, false otherwise.
     */
    boolean matches(String s, int offset, int len) {
        int nmids, i;
        String ms;
        int ml, msPosition, spos, limit;

        if (emptyPattern)
            return isSlash(s, offset, len);

        if (exact)
            return len == totalLen
                    && exp.regionMatches(ignoreCase, 0, s, offset, len);

        if (len < totalLen && endWithSlashWildcard && len < totalLen - 1)
            return false;

        if (prefixLen > 0
                && !prefix.regionMatches(ignoreCase, 0, s, offset, prefixLen)) {
            if (ignoreLastSlash) {
                if (len == prefixLen - 1 && mids == null
                        && prefix.regionMatches(ignoreCase, 0, s, offset,
                                prefixLen - 1))
                    ;
                else
                    return false;
            } else
                return false;
        }

        if (suffixLen > 0 && !suffix.regionMatches(ignoreCase, 0, s,
                offset + len - suffixLen, suffixLen))
            return false;

        if (mids == null)
            return true;

        nmids = mids.length;
        spos = offset + prefixLen;
        // Each middle part must end at or before limit, so it cannot overlap the suffix.
        limit = offset + len - suffixLen;

        for (i = 0; i < nmids; i++) {
            ms = mids[i];
            ml = ms.length();
            msPosition = s.indexOf(ms, spos);
            if (msPosition < 0) {
                if (ignoreLastSlash && i == nmids - 1 && (msPosition = s.indexOf(
                        ms.substring(0, ml - 1), spos)) >= 0
                        && s.length() <= msPosition + ml)
                    ml--;
                else
                    return false;
            }
            spos = msPosition + ml;

            // checkLimit.
            if (spos > limit)
                return false;
        }

        return true;
    }

    private boolean isSlash(String s, int offset, int len) {
        return len == 1 && s.charAt(offset) == '/';
    }

    /**
     * {@link #getMatches(String, int, int)}
     */
    final int getMatches(String s) {
        return getMatches(s, 0, s.length());
    }

    /**
     * Return matched length for the string s. If not match, return -1.
     */
    int getMatches(String s, int offset, int len) {
        int nmids, i;
        if (matches(s, offset, len) == false)
            return -1;

        // The empty pattern covers none of the string "/".
        if (emptyPattern)
            return 0;

        // Without a trailing star the pattern spans the whole input.
        if (!endWithWildcard)
            return len;

        String ms;
        int spos = offset + prefixLen, ml, msPosition;

        if (mids != null) {
            nmids = mids.length;
            for (i = 0; i < nmids; i++) {
                ms = mids[i];
                ml = ms.length();
                msPosition = s.indexOf(ms, spos);
                if (msPosition < 0 && ignoreLastSlash && i == nmids - 1)
                    msPosition = s.indexOf(
                            ms.substring(0, ms.length() - 1), spos);
                spos = msPosition + ml;
            }
        }
        // This happens when the fallback found the last middle part without its slash. For
        // "/ax/b", spos is 3+3=6, which is past len 5, so 5 is returned.
        if (endWithSlashWildcard && spos - offset > len)
            return len;

        if (spos - 1 >= offset && s.charAt(spos - 1) == '/')
            return spos - offset - 1;
        return spos - offset;
    }

    /**
     * Returns a positive value when a sorts above b. Exact patterns sort above wildcard ones, and
     * longer exact patterns sort higher. Wildcard patterns compare by prefix length, then by
     * pairwise middle-part lengths, then by the number of middle parts, then by suffix length.
     */
    static final int comp(Regexp a, Regexp b) {
        int anmids, bnmids, i, aml, bml;

        if (a.exact) {
            if (b.exact)
                return a.totalLen - b.totalLen;
            return 1; // exact patterns sort above wildcard patterns
        }
        if (b.exact)
            return -1;
        if (a.prefixLen != b.prefixLen)
            return a.prefixLen - b.prefixLen;

        anmids = a.mids != null ? a.mids.length : 0;
        bnmids = b.mids != null ? b.mids.length : 0;

        if (anmids != 0 || bnmids != 0) {
            for (i = 0; i < anmids && i < bnmids; i++) {
                aml = a.mids[i].length();
                bml = b.mids[i].length();
                if (aml != bml)
                    return aml - bml;
            }
            if (anmids != bnmids)
                return anmids - bnmids;
        }

        return a.suffixLen - b.suffixLen;
    }

    /**
     * Takes the pattern from the first argument and tests the remaining arguments with case
     * ignored. Each match is printed split at the covered length.
     */
    public static void main(String[] argv) {
        Regexp r = new Regexp(argv[0]);
        r.ignoreCase = true;
        int i, len;

        for (i = 1; i < argv.length; i++) {
            System.out.print("<" + argv[i] + "> ");
            len = r.getMatches(argv[i]);
            if (len < 0) {
                System.out.print("no match!\n");
            } else {
                System.out.print("<" + argv[i].substring(0, len) +
                                "> <" + argv[i].substring(len) + ">\n");
            }
        }
    }
}
