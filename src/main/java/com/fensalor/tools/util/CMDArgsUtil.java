package com.fensalor.tools.util;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 *     CMDArgsUtil.parse("-aa", "MyApp", "-o", "enable") //{-aa:MyApp,-o:enable}
 * </pre>
 */
public class CMDArgsUtil {

    /**
     * @throws IllegalStateException contain invalid parameter.
     */
    public static Map<String, String> parse(String... args) throws IllegalStateException {
        Map<String, String> pair = new HashMap<String, String>();
        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                String line = args[i];
                // Values are skipped by ++i; a bare word not after a dash key is ignored, and a
                // repeated key keeps its last value.
                if (line.startsWith("-")) {
                    try {
                        pair.put(line, args[++i]);
                    } catch (IndexOutOfBoundsException e) {
                        throw new IllegalStateException(String.format("parameter %s can`t be empty", line));
                    }
                }
            }
        }
        return pair;
    }
}
