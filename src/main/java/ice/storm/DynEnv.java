package ice.storm;

/**
 * The context of one call from a script engine into a DynamicObject. The scripter hands it to
 * getDynamicValue, setDynamicValue, execDynamicMethod, getSlot and getEnumeratableIds; it converts
 * the script values that come in to Java and wraps the Java results for the script.
 * Each Scripter implementation supplies its own subclass.
 */
public abstract class DynEnv {

    /** The scripter running the current call. */
    public abstract Scripter getScripter();

    //
    // script values to Java
    //

    /** The script's string conversion of a value. */
    public abstract String toStr(Object value);

    /** The string conversion of argument i (a missing argument converts like undefined). */
    public abstract String toStr(Object[] args, int i);

    public abstract boolean toBoolean(Object value);

    public abstract boolean toBoolean(Object[] args, int i);

    public abstract int toInt(Object value);

    public abstract int toInt(Object[] args, int i);

    public abstract short toShort(Object value);

    /** The Java object behind a script value (a DynamicObject for its wrapper). */
    public abstract Object toNative(Object value);

    public abstract Object toNative(Object[] args, int i);

    /** Argument i as the script engine passed it, unconverted (e.g. a script function). */
    public abstract Object getRawObject(Object[] args, int i);

    /** Returns the index if the value is an array index, else -1. */
    public abstract int nativeIndexTest(Object value);

    /** All arguments converted to strings and joined (document.write(a, b, ...)). */
    public abstract String fuseArgsToString(Object[] args);

    //
    // Java values to script
    //

    /** The script's undefined value. */
    public abstract Object wrapVoid();

    public abstract Object wrapBoolean(boolean value);

    public abstract Object wrapInt(int value);

    public abstract Object wrapLong(long value);

    /** A number if the text is numeric, else the text itself. */
    public abstract Object wrapDoubleOrString(String value);

    /** A function object; calling it runs obj.execDynamicMethod(name, args, env). */
    public abstract Object wrapMethod(DynamicObject obj, String name);

    /** The exception to throw so that the script sees the error. */
    public abstract RuntimeException wrapException(Exception e);

    /** The value of a member that is not implemented. */
    public abstract Object onNotImplemented();
}
