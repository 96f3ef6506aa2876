/*
 * Rewrites SQL text with regular expressions. After a matched keyword and its whitespace, it
 * inserts the schema and a dot before the next name, unless that name is already followed by a
 * dot.
 */
package com.lc.ibps.base.db.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * 描述：在SQL脚本的表名前加上租户schema，已带schema的表名不变
 * </pre>
 */
public class TenantSqlScriptUtil {

    /**
     * 关键字与空白之后，后面的表名不带"."时匹配
     */
    private static final String TABLE_NAME = "(\\s+)(?=[\\w`$])(?![\\w`$]+\\s*\\.)";

    /**
     * The keyword is group 1 and the whitespace from TABLE_NAME is group 2; a name in backquotes
     * also matches, so from `a` becomes from t1.`a`.
     */
    private static final Pattern DML = Pattern.compile(
            "\\b(FROM|JOIN|INTO|UPDATE)" + TABLE_NAME, Pattern.CASE_INSENSITIVE);

    /**
     * CREATE [UNIQUE] INDEX name ON is matched as one keyword, so the index name is skipped and
     * only the table after ON gets the prefix; the optional IF [NOT] EXISTS keeps those words from
     * being taken as the table.
     */
    private static final Pattern DDL = Pattern.compile(
            "\\b(TABLE(?:\\s+IF(?:\\s+NOT)?\\s+EXISTS)?|REFERENCES|CREATE\\s+(?:\\w+\\s+)?INDEX\\s+[\\w`$]+\\s+ON)"
                    + TABLE_NAME, Pattern.CASE_INSENSITIVE);

    /**
     * FROM、JOIN、INTO、UPDATE之后的表名
     */
    public static String formatSchemaForDML(String script, String schema) {
        return format(DML, script, schema);
    }

    /**
     * TABLE（含IF [NOT] EXISTS）、REFERENCES、CREATE INDEX … ON之后的表名
     */
    public static String formatSchemaForDDL(String script, String schema) {
        return format(DDL, script, schema);
    }

    private static String format(Pattern pattern, String script, String schema) {
        Matcher matcher = pattern.matcher(script);
        // $1$2 puts back the keyword and the whitespace as written; quoteReplacement keeps any $
        // or backslash in the schema literal.
        return matcher.replaceAll("$1$2" + Matcher.quoteReplacement(schema + "."));
    }
}
