package pl.com.rennemex.java;

/**
 * Spells whole numbers in Polish words, as the invoices print the amount due, e.g. 1234 gives
 * "tysiąc dwieście trzydzieści cztery".
 */
public final class NumberSpeller {
    private static final String[] UNITS = {"", "jeden", "dwa", "trzy", "cztery", "pięć", "sześć", "siedem",
            "osiem", "dziewięć"};
    private static final String[] TEENS = {"dziesięć", "jedenaście", "dwanaście", "trzynaście", "czternaście",
            "piętnaście", "szesnaście", "siedemnaście", "osiemnaście", "dziewiętnaście"};
    private static final String[] TENS = {"", "", "dwadzieścia", "trzydzieści", "czterdzieści", "pięćdziesiąt",
            "sześćdziesiąt", "siedemdziesiąt", "osiemdziesiąt", "dziewięćdziesiąt"};
    private static final String[] HUNDREDS = {"", "sto", "dwieście", "trzysta", "czterysta", "pięćset",
            "sześćset", "siedemset", "osiemset", "dziewięćset"};
    /**
     * Names of the powers of a thousand: the form for 1, for 2-4 (but not 12-14) and for the rest.
     */
    private static final String[][] GROUPS = {
            {"", "", ""},
            {"tysiąc", "tysiące", "tysięcy"},
            {"milion", "miliony", "milionów"},
            {"miliard", "miliardy", "miliardów"},
            {"bilion", "biliony", "bilionów"},
            {"biliard", "biliardy", "biliardów"},
            {"trylion", "tryliony", "trylionów"}};

    public static String SpellInPolish(long number) {
        if (number == 0) {
            return "zero";
        }

        // Three digits at a time from the right; abs per group, so Long.MIN_VALUE works too.
        StringBuilder words = new StringBuilder();
        long rest = number;
        for (int group = 0; rest != 0; ++group) {
            int triple = (int)Math.abs(rest % 1000);
            rest /= 1000;
            if (triple != 0) {
                words.insert(0, spellGroup(triple, group) + " ");
            }
        }

        return (number < 0 ? "minus " : "") + words.toString().trim();
    }

    /**
     * One group of 1..999 with its name; a lone 1 in the thousands and up is just the name
     * ("tysiąc", "milion").
     */
    private static String spellGroup(int triple, int group) {
        int hundreds = triple / 100;
        int tens = triple / 10 % 10;
        int units = triple % 10;
        if (group > 0 && triple == 1) {
            return GROUPS[group][0];
        }

        StringBuilder sb = new StringBuilder();
        append(sb, HUNDREDS[hundreds]);
        if (tens == 1) {
            append(sb, TEENS[units]);
        } else {
            append(sb, TENS[tens]);
            append(sb, UNITS[units]);
        }

        if (group > 0) {
            append(sb, GROUPS[group][tens != 1 && units >= 2 && units <= 4 ? 1 : 2]);
        }

        return sb.toString();
    }

    private static void append(StringBuilder sb, String word) {
        if (!word.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
    }
}
