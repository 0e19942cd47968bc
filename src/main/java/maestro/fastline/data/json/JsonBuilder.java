/*
 * Writes JSON text step by step into a StringBuilder. Flags record which level is open: the outer
 * object, one array, or an object inside that array. From these flags onNewValue decides whether a
 * comma goes before the next value. Create or CreateArray start the text, Value, Array, ArrayValue
 * and ArrayObject append to it, and build closes whatever is still open.
 */
package maestro.fastline.data.json;

public class JsonBuilder {
    /**
     * Attribute names are wrapped in quotes as given; only values written through writeString are
     * escaped.
     */
    private static final String ATTR_TEMPLATE = "\"%s\"";
    public static final char BRACKET_START = '{';
    public static final char BRACKET_END = '}';
    public static final char ARRAY_BRACKET_LEFT = '[';
    public static final char ARRAY_BRACKET_RIGHT = ']';
    public static final char COLON = ':';
    public static final char COMMA = ',';
    public static final String EMPTY = "";
    public static final String NULL = null;
    private boolean isClosed = false;
    private boolean isFirstAttr = true;
    private boolean isInArray = false;
    private boolean isInArrayObject = false;
    private boolean isFirstArrayAttr = false;
    private boolean isFirstArrayObjectAttr = false;
    private StringBuilder mBuilder = new StringBuilder();

    JsonBuilder() {}

    public static JsonBuilder Create() {
        JsonBuilder result = new JsonBuilder();
        result.mBuilder.append(BRACKET_START);
        return result;
    }

    /**
     * Starts a top-level array; build later sees the leading '[' and adds no closing brace.
     * Example: CreateArray().ArrayValue(1).ArrayValue("a").build() gives [1,"a"].
     */
    public static JsonBuilder CreateArray() {
        JsonBuilder result = new JsonBuilder();
        result.mBuilder.append(ARRAY_BRACKET_LEFT);
        result.isInArray = true;
        result.isFirstArrayAttr = true;
        result.isFirstArrayObjectAttr = true;
        return result;
    }

    /**
     * Reopens an object by cutting it at the last '}' so build can append it again. isFirstAttr is
     * false unless the kept text ends with '{', so the first new value gets a comma. Example:
     * {"a":1} plus Value("b", 2) builds
     * {"a":1,"b":2}. Text without '}' is kept whole.
     */
    public static JsonBuilder Create(String json) {
        int i = json.lastIndexOf("}");
        String value;

        if (i > -1) {
            value = json.substring(0, i);
        } else {
            value = json;
        }

        JsonBuilder result = new JsonBuilder();
        result.mBuilder.append(value);
        result.isFirstAttr = value.trim().endsWith(String.valueOf(BRACKET_START));
        return result;
    }

    public JsonBuilder Value(String attrName, Object value) {
        if (value != null) {
            onNewValue();

            mBuilder
                    .append(String.format(ATTR_TEMPLATE, attrName))
                    .append(COLON);

            write(value);
        }
        return this;
    }

    public JsonBuilder ValueOrValue(String attrName,
                                    Object value,
                                    Object value2) {
        if (value != null) {
            return Value(attrName, value);
        } else {
            return Value(attrName, value2);
        }
    }

    public JsonBuilder SimpleValue(Object value) {
        if (value != null) {
            onNewValue();
            write(value);
        }
        return this;
    }

    /**
     * json must be non-empty, since its first and last characters are read; braces are added only
     * where missing, so Object("x", "a":1 as text) appends "x":{"a":1}.
     */
    public JsonBuilder Object(String attrName, String json) {
        if (json != null) {
            onNewValue();

            mBuilder
                    .append(String.format(ATTR_TEMPLATE, attrName))
                    .append(COLON);

            if (json.charAt(0) != BRACKET_START) {
                mBuilder.append(BRACKET_START);
            }
            mBuilder.append(json);
            if (json.charAt(json.length() - 1) != BRACKET_END) {
                mBuilder.append(BRACKET_END);
            }
        }
        return this;
    }

    /**
     * Only one array level is tracked, so opening an array first closes any open array object and
     * array.
     */
    public JsonBuilder Array(String attrName) {
        closeArray();

        onNewValue();

        mBuilder
                .append(String.format(ATTR_TEMPLATE, attrName))
                .append(COLON)
                .append(ARRAY_BRACKET_LEFT);

        isInArray = true;
        isFirstArrayAttr = true;
        isFirstArrayObjectAttr = true;
        return this;
    }

    public JsonBuilder Array() {
        closeArray();

        onNewValue();
        mBuilder.append(ARRAY_BRACKET_LEFT);
        isInArray = true;
        isFirstArrayAttr = true;
        isFirstArrayObjectAttr = true;

        return this;
    }

    public JsonBuilder ArrayValue(Object value) {
        if (value != null) {
            onNewValue();

            write(value);
        }

        return this;
    }

    /**
     * Opens an object inside the current array and closes the previous one; members added with
     * Value count their commas apart from the array's elements.
     */
    public JsonBuilder ArrayObject() {
        closeArrayObject();

        onNewValue();
        mBuilder.append(BRACKET_START);
        isInArrayObject = true;
        isFirstArrayObjectAttr = true;

        return this;
    }

    public void CloseArray() {
        closeArray();
    }

    /**
     * Closes open parts innermost first, then closes the outer object unless the text began with
     * '['; later calls return the same text without appending again.
     */
    public String build() {
        if (!isClosed) {
            if (isInArrayObject) {
                closeArrayObject();
            }
            if (isInArray) {
                closeArray();
            }
            if (mBuilder.charAt(0) != ARRAY_BRACKET_LEFT) {
                mBuilder.append(BRACKET_END);
            }
            isClosed = true;
        }
        return mBuilder.toString();
    }

    /**
     * Picks the first-value flag of the innermost open level; the first value there clears the
     * flag, and every later one gets a comma.
     */
    private void onNewValue() {
        boolean isFirst;

        if (isInArray) {
            if (isInArrayObject) {
                isFirst = isFirstArrayObjectAttr;
            } else {
                isFirst = isFirstArrayAttr;
            }
        } else {
            isFirst = isFirstAttr;
        }

        if (isFirst) {
            if (isInArray) {
                if (isInArrayObject) {
                    isFirstArrayObjectAttr = false;
                } else {
                    isFirstArrayAttr = false;
                }
            } else {
                isFirstAttr = false;
            }
        } else {
            mBuilder.append(COMMA);
        }
    }

    private void closeArray() {
        closeArrayObject();
        if (isInArray) {
            mBuilder.append(ARRAY_BRACKET_RIGHT);
            isInArray = false;
            // When the array was opened by Array, that call already cleared isFirstAttr, so the
            // next object member after the array gets its comma.
            isFirstArrayAttr = false;
        }
    }

    private void closeArrayObject() {
        if (isInArrayObject) {
            mBuilder.append(BRACKET_END);
            isInArrayObject = false;
            isFirstArrayObjectAttr = false;
        }
    }

    /**
     * Values that are not text are written with String.valueOf and no quotes, so numbers and
     * booleans come out as JSON literals.
     */
    private void write(Object value) {
        if (value instanceof CharSequence) {
            writeString((CharSequence) value);
        } else {
            mBuilder.append(String.valueOf(value));
        }
    }

    private void writeString(CharSequence string) {
        mBuilder.append("\"");
        for (int i = 0, length = string.length(); i < length; i++) {
            char c = string.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                case '/':
                    mBuilder.append('\\').append(c);
                    break;
                case '\t':
                    mBuilder.append("\\t");
                    break;
                case '\b':
                    mBuilder.append("\\b");
                    break;
                case '\n':
                    mBuilder.append("\\n");
                    break;
                case '\r':
                    mBuilder.append("\\r");
                    break;
                case '\f':
                    mBuilder.append("\\f");
                    break;
                default:
                    if (c <= 0x1F) {
                        mBuilder.append(String.format("\\u%04x", (int) c));
                    } else {
                        mBuilder.append(c);
                    }
                    break;
            }
        }
        mBuilder.append("\"");
    }
}
