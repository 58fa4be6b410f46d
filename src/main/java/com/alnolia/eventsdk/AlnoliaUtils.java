package com.alnolia.eventsdk;

class AlnoliaUtils {

    /**
     * Keeps letters, digits and dots: "1.0-beta (2)" gives "1.0beta2".
     */
    static String getStringWithoutSpecialCharacters(String value) {
        return value.replaceAll("[^\\p{L}\\p{N}.]", "");
    }
}
