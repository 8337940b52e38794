package ice.storm;

import java.util.Enumeration;

/**
 * Knows the registered scripters and makes one for a language.
 */
public interface ScripterFactory {

    /** The ScripterInfo of each registered scripter. */
    Enumeration getAllScripterInfos();

    /** The info whose aliases hold the (lower case) language name, or null. */
    ScripterInfo getScripterInfo(String language);

    Scripter createScripter(String language);
}
