package com.Evsalix.LiveBible;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

// Book's utility functions
public final class BookUtils {
    /**
     * Shared list of every book from full-list position 0 to 72, stored without display names; it
     * stays null until initBookRegistry runs and is built only on the first successful call.
     */
    static ArrayList<BookProperty> mBookRegistry;

    // Application name
    public static final String APP_NAME = "LiveBible";

    // Return the application root directory
    public static String getAppStorage(Context context) {
        // The path comes from the FrameworkApplication singleton, not from the context passed in.
        return FrameworkApplication.getInstance().getApplicationStorage();
    }

    /**
     * Resolves the language's short version-name array through getResourceVersion; the array is
     * indexed by version number, as getVersionName uses it.
     */
    public static String[] getResourceVersionName(Context context, int language) {
        int id = getResourceVersion(context, language);
        return context.getResources().getStringArray(id);
    }

    /**
     * Classifies a language/version pair as 0, 1 or 3; any pair not listed, and any language
     * without a branch, yields 1. Example: English 19 gives 3, English 4 gives 0 and English 7
     * gives 1. indexFromUI and normalizeUIIndex remap types 1 and 3 and leave type 0 unchanged.
     */
    public static int getVersionType(int language, int version) {
        if (language == 0) {            // English
            if (version == 4 || version == 9) {
                return 0;
            } else if (version == 19) {
                return 3;
            } else {
                return 1;
            }
        } else if (language == 2) {     // Spanish
            if (version == 5) {
                return 0;
            } else {
                return 1;
            }
        } else if (language == 3) {     // Portuguese
            if (version == 1) {
                return 3;
            } else {
                return 1;
            }
        } else if (language == 4) {     // Italian
            if (version == 0 || version == 5) {
                return 0;
            } else {
                return 1;
            }
        } else if (language == 14) {    // Latin
            if (version == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Across the three testament predicates, 0 and 1 cover both testaments, 2 only the old and 3
     * only the new.
     */
    public static boolean hasBothTestaments(int index) {
        return index == 0 || index == 1;
    }

    public static boolean hasNewTestament(int index) {
        return index == 0 || index == 1 || index == 3;
    }

    public static boolean hasOldTestament(int index) {
        return index == 0 || index == 1 || index == 2;
    }

    /**
     * True only for English versions 24 through 28 inclusive; createBibleProvider routes these
     * same five versions to BibleBiblosProvider, and getVOTDVersionId replaces them.
     */
    public static boolean isCommentary(int language, int version) {
        return (language == 0 && version <= 28 && version >= 24);
    }

    // Replace versions that can't provide a verse of the day by the language's default version
    public static int getVOTDVersionId(Context context, int language, int id) {
        // Looked up before the switch so that any case setting replace can fall back to it; for
        // example, French version 4 becomes 1, the French default.
        int default_id = getDefaultVersion(context, language);
        boolean replace = false;

        // A language without a case keeps the id unchanged.
        switch (language) {
            case 0:     // English
                // English 16 is the only id swapped for another specific version (15) rather than
                // for the English default (13).
                if (id == 2 || id == 3 || id == 7 || id == 6
                        || id == 4 || id == 5 || id == 9
                        || id == 12 || id == 17 || id == 18
                        || id == 19 || id == 21 || id == 10
                        || id == 24 || id == 25 || id == 26
                        || id == 27 || id == 28)
                    replace = true;
                else if (id == 16)
                    id = 15;
                break;
            case 1:     // French
                if (id == 2 || id == 3 || id == 4
                        || id == 5 || id == 6)
                    replace = true;
                break;
            case 2:     // Spanish
                if (id == 3 || id == 4 || id == 5 || id == 6
                        || id == 7 || id == 8 || id == 9)
                    replace = true;
                break;
            case 3:     // Portuguese
                if (id == 1)
                    replace = true;
                break;
            case 4:     // Italian
                if (id == 1 || id == 2 || id == 3
                        || id == 4 || id == 5)
                    replace = true;
                break;
            case 5:     // Chinese
                if (id == 4)
                    replace = true;
                break;
            case 15:    // German
                if (id == 0 || id == 2 || id == 3)
                    replace = true;
                break;
        }

        // Example: Spanish id 7 sets replace, so the result is 2, getDefaultVersion's Spanish
        // default.
        if (replace)
            id = default_id;

        return id;
    }

    /**
     * Works like getResourceVersionName for the same language, but reads the full-name list
     * instead of the short list.
     */
    public static String[] getResourceFullVersionName(Context context, int language) {
        int id = getResourceFullVersionId(context, language);
        return context.getResources().getStringArray(id);
    }

    public static int[] getResourceVersionId(Context context, int language, int version) {
        int id;

        // Any code not listed, English 0 included, falls to the unsuffixed array.
        // getResourceFullVersionId and getResourceVersion use the same code-to-suffix mapping, so
        // adding a language needs a case in all three switches.
        switch (language) {
            case 1:
                id = R.array.array_versionid_fr;
                break;
            case 15:
                id = R.array.array_versionid_ger;
                break;
            case 2:
                id = R.array.array_versionid_spa;
                break;
            case 4:
                id = R.array.array_versionid_ita;
                break;
            case 6:
                id = R.array.array_versionid_hat;
                break;
            case 3:
                id = R.array.array_versionid_por;
                break;
            case 5:
                id = R.array.array_versionid_chn;
                break;
            case 7:
                id = R.array.array_versionid_rus;
                break;
            case 9:
                id = R.array.array_versionid_hun;
                break;
            case 10:
                id = R.array.array_versionid_alb;
                break;
            case 8:
                id = R.array.array_versionid_ukr;
                break;
            case 11:
                id = R.array.array_versionid_nl;
                break;
            case 12:
                id = R.array.array_versionid_fil;
                break;
            case 13:
                id = R.array.array_versionid_heb;
                break;
            case 14:
                id = R.array.array_versionid_lat;
                break;
            case 16:
                id = R.array.array_versionid_kor;
                break;
            case 17:
                id = R.array.array_versionid_pol;
                break;
            default:
                id = R.array.array_versionid;
        }

        // The int array is indexed by version number; getVersionId performs the bounds check.
        int[] return_value = context.getResources().getIntArray(id);
        return return_value;
    }

    /**
     * Returns the resource id itself rather than the array, so the caller loads it with
     * getStringArray.
     */
    public static int getResourceFullVersionId(Context context, int language) {
        int id;

        switch (language) {
            case 1:
                id = R.array.array_fullnamelist_fr;
                break;
            case 15:
                id = R.array.array_fullnamelist_ger;
                break;
            case 2:
                id = R.array.array_fullnamelist_spa;
                break;
            case 4:
                id = R.array.array_fullnamelist_ita;
                break;
            case 6:
                id = R.array.array_fullnamelist_hat;
                break;
            case 3:
                id = R.array.array_fullnamelist_por;
                break;
            case 5:
                id = R.array.array_fullnamelist_chn;
                break;
            case 7:
                id = R.array.array_fullnamelist_rus;
                break;
            case 9:
                id = R.array.array_fullnamelist_hun;
                break;
            case 10:
                id = R.array.array_fullnamelist_alb;
                break;
            case 8:
                id = R.array.array_fullnamelist_ukr;
                break;
            case 11:
                id = R.array.array_fullnamelist_nl;
                break;
            case 12:
                id = R.array.array_fullnamelist_fil;
                break;
            case 13:
                id = R.array.array_fullnamelist_heb;
                break;
            case 14:
                id = R.array.array_fullnamelist_lat;
                break;
            case 16:
                id = R.array.array_fullnamelist_kor;
                break;
            case 17:
                id = R.array.array_fullnamelist_pol;
                break;
            default:
                id = R.array.array_fullnamelist;
        }

        return id;
    }

    /**
     * Uses the same code-to-suffix mapping as getResourceFullVersionId, but points at the short
     * version-name lists that getResourceVersionName reads.
     */
    public static int getResourceVersion(Context context, int language) {
        int id;

        switch (language) {
            case 1:
                id = R.array.array_versionlist_fr;
                break;
            case 15:
                id = R.array.array_versionlist_ger;
                break;
            case 2:
                id = R.array.array_versionlist_spa;
                break;
            case 4:
                id = R.array.array_versionlist_ita;
                break;
            case 6:
                id = R.array.array_versionlist_hat;
                break;
            case 3:
                id = R.array.array_versionlist_por;
                break;
            case 5:
                id = R.array.array_versionlist_chn;
                break;
            case 7:
                id = R.array.array_versionlist_rus;
                break;
            case 9:
                id = R.array.array_versionlist_hun;
                break;
            case 10:
                id = R.array.array_versionlist_alb;
                break;
            case 8:
                id = R.array.array_versionlist_ukr;
                break;
            case 11:
                id = R.array.array_versionlist_nl;
                break;
            case 12:
                id = R.array.array_versionlist_fil;
                break;
            case 13:
                id = R.array.array_versionlist_heb;
                break;
            case 14:
                id = R.array.array_versionlist_lat;
                break;
            case 16:
                id = R.array.array_versionlist_kor;
                break;
            case 17:
                id = R.array.array_versionlist_pol;
                break;
            default:
                id = R.array.array_versionlist;
        }

        return id;
    }

    public static int getVersionId(Context context, int language, int version) {
        int[] array = getResourceVersionId(context, language, version);

        // Both ends are guarded, so a negative or too-large version yields -1 instead of an
        // ArrayIndexOutOfBoundsException. Example: with an array of 10 ids, version 10 gives -1.
        if (version >= 0 && version < array.length)
            return array[version];
        else
            return -1;
    }

    /**
     * Only English 16 and Italian 5 require a download; every other pair returns false, which the
     * default branches restate.
     */
    public static boolean requireDownload(int language, int version) {
        boolean require_download = false;

        if (language == 0) {
            switch (version) {
                case 16:
                    require_download = true;
                    break;

                default:
                    require_download = false;
            }
        }
        else if (language == 4) {
            switch (version) {
                case 5:
                    require_download = true;
                    break;

                default:
                    require_download = false;
            }
        }

        return require_download;
    }

    public static IBibleProvider createBibleProvider(
            int language, int version) {
        // Starts null so that the final check can supply the catch-all provider.
        IBibleProvider provider = null;

        // English versions 2, 5, 7 and 24 to 28 use the Biblos provider.
        if (language == 0) {            // English
            if (version == 2 || version == 7
                    || version == 5 || version == 24
                    || version == 25 || version == 26
                    || version == 27 || version == 28) {
                provider = new BibleBiblosProvider();
            }
        }
        else if (language == 1) {       // French
            if (version == 2 || version == 3) {
                provider = new BibleNetProvider();
            }
            else if (version == 5 || version == 4) {
                provider = new BibleBiblosProvider();
            }
        }
        else if (language == 2) {       // Spanish
            if (version == 6) {
                provider = new BibleBiblosProvider();
            }
        }
        else if (language == 4) {       // Italian
            if (version == 2) {
                provider = new BibleBiblosProvider();
            }
            else if (version == 5) {
                provider = new BibleBibbiaProvider();
            }
        }
        else if (language == 12 || language == 13 || language == 15
                || language == 16 || language == 17) {
            // Codes 12, 13, 15, 16 and 17 are the tl, he, de, ko and pl locales in
            // getDefaultLanguage; only their version 0 goes to Biblos.
            if (version == 0) {
                provider = new BibleBiblosProvider();
            }
        }

        // Any pair not matched above, including unmatched versions of listed languages, gets
        // BibleGatewayProvider, so the method never returns null.
        if (provider == null) {
            provider = new BibleGatewayProvider();
        }

        return provider;
    }

    public static int getDefaultLanguage() {
        int language;
        // Only the language part of the default locale is compared, so region variants such as
        // en-GB or es-MX map the same as en or es.
        String lang_locale = Locale.getDefault().getLanguage();

        // An unrecognised locale falls back to 0 (English); the numbers assigned here are the
        // language codes that every switch in this class tests.
        if (lang_locale.equals("en")) language = 0;
        else if (lang_locale.equals("fr")) language = 1;
        else if (lang_locale.equals("es")) language = 2;
        else if (lang_locale.equals("pt")) language = 3;
        else if (lang_locale.equals("it")) language = 4;
        else if (lang_locale.equals("zh")) language = 5;
        else if (lang_locale.equals("ht")) language = 6;
        else if (lang_locale.equals("ru")) language = 7;
        else if (lang_locale.equals("uk")) language = 8;
        else if (lang_locale.equals("hu")) language = 9;
        else if (lang_locale.equals("sq")) language = 10;
        else if (lang_locale.equals("nl")) language = 11;
        else if (lang_locale.equals("tl")) language = 12;
        else if (lang_locale.equals("he")) language = 13;
        else if (lang_locale.equals("la")) language = 14;
        else if (lang_locale.equals("de")) language = 15;
        else if (lang_locale.equals("ko")) language = 16;
        else if (lang_locale.equals("pl")) language = 17;
        else language = 0;

        return language;
    }

    public static int getDefaultVersion(Context context, int language) {
        int version;

        // Languages without a case default to version 0; for example, English returns 13 and
        // German returns 1.
        switch (language) {
            case 0:     // English
                version = 13;
                break;
            case 1:     // French
            case 15:    // German
                version = 1;
                break;
            case 2:     // Spanish
                version = 2;
                break;
            default:
                version = 0;
        }

        return version;
    }

    public static int getDownloadLimit(Context context, int language, int version) {
        int limit = 0;          // Unlimited download

        // Only English and Spanish have caps; unlisted versions, and every other language, stay at
        // 0. Example: English version 10 gives 400 and Spanish 4 gives 500.
        switch (language) {
            case 0:     // English
                switch (version) {
                    case 0:
                    case 8:
                    case 9:
                    case 15:
                        limit = 300; break;
                    case 10:
                    case 12:
                    case 13:
                    case 16:
                    case 17:
                    case 18:
                        limit = 400; break;
                    case 100:
                        limit = 5; break;
                }
                break;
            case 2:     // Spanish
                switch (version) {
                    case 1:
                    case 5:
                        limit = 300; break;
                    case 0:
                    case 7:
                        limit = 400; break;
                    case 4:
                        limit = 500; break;
                }
                break;
        }

        // The license check runs last, so a valid, non-free license overrides any cap back to 0; a
        // null, invalid or free license keeps the table value.
        final UserLicenseInfo.LicenseInfo li = UserLicenseInfo.getLicenseInfo(context);

        if (li != null && li.isValid() && !li.isFree()) {
            limit = 0;
        }

        return limit;
    }

    public static String getLanguageCode(Context context, int language) {
        final String[] codes = context.getResources().getStringArray(
                R.array.array_language_code);
        // A negative or too-large code falls back to "en" instead of throwing.
        return (language >= 0 && language < codes.length)
                ? codes[language]
                : "en";
    }

    /**
     * Converts a UI position into a full-list book index. Types 1 and 2 insert the apocrypha gaps
     * through calcIndexFromStandard, type 3 shifts by 46, and any other type returns the index
     * unchanged. Example: type 3 with UI index 0 gives 46.
     */
    public static int indexFromUI(int version_type, int index) {
        switch (version_type) {
            case 1:
                index = calcIndexFromStandard(index);
                break;
            case 2:
                index = calcIndexFromStandard(index);
                Math.min(index, 0);
                Math.max(index, 45);
                break;
            case 3:
                index += 46;
                Math.min(index, 46);
                Math.max(index, 72);
                break;
        }

        return index;
    }

    /**
     * Reverses indexFromUI. Type 1 removes the apocrypha gaps; type 2 also clamps to 0..38, the 39
     * books that getBookProperties type 2 yields; type 3 subtracts 46 and clamps to 0..26.
     * Example: type 3 with 50 gives 4, 80 gives 34 clamped to 26, and type 2 with 40 gives 33.
     */
    public static int normalizeUIIndex(int version_type, int index) {
        switch (version_type) {
            case 1:
                index = calcIndexToStandard(index);
                break;
            case 2:
                index = Math.max(Math.min(calcIndexToStandard(index), 38), 0);
                break;
            case 3:
                index -= 46;
                index = Math.max(Math.min(index, 26), 0);
                break;
        }

        return index;
    }

    // Map a book index without apocrypha to the index that includes them
    public static int calcIndexFromStandard(int index) {
        // Thresholds are tested from highest down so that each index gets only one shift, and the
        // shifts skip exactly the slots isApocrypha marks. Example: 16 becomes 18 (skipping 16,
        // 17), 17 becomes 21 (skipping 19, 20), 22 becomes 28 (skipping 26, 27) and 25 becomes 32
        // (skipping 31); indices below 16 are unchanged.
        if (index >= 25) {
            index += 7;
        }
        else if (index >= 22) {
            index += 6;
        }
        else if (index >= 17) {
            index += 4;
        }
        else if (index >= 16) {
            index += 2;
        }

        return index;
    }

    // Map a book index that includes apocrypha back to the index without them
    public static int calcIndexToStandard(int index) {
        // Inverts calcIndexFromStandard for every non-apocrypha index: 18 to 16, 21 to 17, 28 to
        // 22, 32 to 25. Apocrypha indices land on neighbouring standard ones, for example 20 to 18
        // and 31 to 25.
        if (index >= 32) {
            index -= 7;
        }
        else if (index >= 28) {
            index -= 6;
        }
        else if (index >= 21) {
            index -= 4;
        }
        else if (index >= 18) {
            index -= 2;
        }

        return index;
    }

    // Return True if book is apocrypha
    public static boolean isApocrypha(int index) {
        // These seven positions are exactly the slots calcIndexFromStandard jumps over, so each
        // non-apocrypha full index has a standard counterpart.
        return (index == 16
                || index == 17
                || index == 19
                || index == 20
                || index == 26
                || index == 27
                || index == 31);
    }

    // Create the registry of all books
    public static void initBookRegistry(Context context) {
        // Later calls keep the first list even if a different context is passed. getBookProperties
        // returns null when the query array has 72 or fewer entries, which leaves the registry
        // null so that a later call tries again.
        if (mBookRegistry == null) {
            mBookRegistry = getBookProperties(context, 0,
                    72, 0, false);
        }
    }

    // Get book property
    public static BookProperty getBookProperty(Context context,
            int index, boolean with_index) {
        BookProperty obj = null;

        final Resources r = context.getResources();
        // The names array is indexed in parallel with the query array, so both must keep the same
        // order, and the names array must be at least as long when with_index is set.
        final String[] books = r.getStringArray(R.array.array_booklist);
        final String[] data = r.getStringArray(R.array.array_bookquery);

        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < data.length) {
            String query_item = data[index];
            // Each query entry is whitespace-separated: two code tokens, a token whose first three
            // characters are skipped before its number is parsed, and a bracketed pair. For
            // example, a fourth token "(2,28)" gives testament 2 from position 1 and 28 chapters
            // from position 3 up to the last character. A short or malformed entry throws
            // NoSuchElementException or NumberFormatException.
            Scanner scan = new Scanner(query_item);

            String code = scan.next();
            String code2 = scan.next();
            int booknum = Integer.parseInt(scan.next().substring(3));
            String parts = scan.next();

            int testament = Integer.parseInt(parts.substring(1, 2));
            int chapter_count = Integer.parseInt(parts.substring(3, parts.length() - 1));

            // With with_index set, the display name and list position are stored too; otherwise
            // the five-field constructor is used, as the registry does.
            if (with_index) {
                obj = new BookProperty(books[index],
                        code, code2, booknum, testament, chapter_count, index);
            }
            else {
                obj = new BookProperty(code, code2, booknum, testament,
                        chapter_count);
            }
        }

        return obj;
    }

    // Get book properties
    public static ArrayList<BookProperty> getBookProperties(
            Context context,
            int start_index,
            int end_index,
            int apocrypha_type,
            boolean with_index) {
        ArrayList<BookProperty> obj;

        final Resources r = context.getResources();
        final String[] books = r.getStringArray(R.array.array_booklist);
        final String[] data = r.getStringArray(R.array.array_bookquery);

        // A negative start, an end at or before the start, or an end past the array returns null
        // rather than an empty list; a one-book range is therefore rejected.
        if ((start_index < 0)
                || (end_index <= start_index
                || end_index >= data.length)) {
            return null;
        }

        // Prepare array
        obj = new ArrayList<BookProperty>();

        // Fill data
        for (int i = start_index; i <= end_index; i++) {
            BookProperty book;
            String query_item = data[i];

            // Repeats getBookProperty's token layout, so any change to the query format must be
            // made in both places.
            Scanner scan = new Scanner(query_item);
            String code = scan.next();
            String code2 = scan.next();
            int booknum = Integer.parseInt(scan.next().substring(3));
            String parts = scan.next();

            int testament = Integer.parseInt(parts.substring(1, 2));
            int chapter_count = Integer.parseInt(parts.substring(3, parts.length() - 1));

            if (with_index) {
                book = new BookProperty(books[i], code, code2, booknum, testament,
                        chapter_count, i);
            }
            else {
                book = new BookProperty(code, code2, booknum, testament, chapter_count);
            }

            // isApocrypha is tested on the full-list position i, not on the position within the
            // returned list.
            boolean apocrypha = isApocrypha(i);
            boolean insert;

            // Type 1 drops apocrypha; type 2 drops apocrypha and keeps positions 0..45; type 3
            // keeps 46..72 whatever their flag; any other type keeps every book. Example: over
            // 0..72, type 2 yields 46 - 7 = 39 books and type 3 yields 27.
            switch (apocrypha_type) {
                case 1:
                    insert = !apocrypha;
                    break;

                case 2:
                    insert = !apocrypha && i >= 0 && i <= 45;
                    break;

                case 3:
                    insert = i >= 46 && i <= 72;
                    break;

                default:
                    insert = true;
            }

            if (insert) {
                obj.add(book);
            }
        }

        return obj;
    }

    // Check for existence of the bible book directory
    public static boolean requireBookUpgrade(Context context, String langcode, String version) {
        // The path is built as storage, language code, version and a trailing slash, with no
        // separator added after the storage path. Locale.ENGLISH keeps the format independent of
        // the device locale. The result is true exactly when that directory exists.
        String outpath = String.format(Locale.ENGLISH, "%s%s/%s/", getAppStorage(context), langcode, version);

        File dir = new File(outpath);
        return dir.exists();
    }

    // Get current version name
    public static String getVersionName(Context context, int language, int version) {
        final String[] versions = getResourceVersionName(context, language);
        // A version at or past the end of the array gives an empty string.
        return (version < versions.length) ? versions[version] : "";
    }

    // CopyRights
    public static String getCopyrights(Context context, int language, int version) {
        // symbol indexes array_copyrights, and -1 means this pair has no notice.
        int symbol = -1;

        // Several pairs share an entry; for example, English 15, French 0 and Spanish 1 all use
        // index 3.
        switch (language) {
            case 0:     // English
                if (version == 0) {
                    symbol = 1;
                }
                else if (version == 6) {
                    symbol = 17;
                }
                else if (version == 8) {
                    symbol = 4;
                }
                else if (version == 9) {
                    symbol = 5;
                }
                else if (version == 10) {
                    symbol = 20;
                }
                else if (version == 12) {
                    symbol = 11;
                }
                else if (version == 13) {
                    symbol = 2;
                }
                else if (version == 14) {
                    symbol = 18;
                }
                else if (version == 15) {
                    symbol = 3;
                }
                else if (version == 16) {
                    symbol = 10;
                }
                else if (version == 17) {
                    symbol = 8;
                }
                else if (version == 18) {
                    symbol = 6;
                }
                else if (version == 19) {
                    symbol = 12;
                }
                else if (version == 23) {
                    symbol = 13;
                }
                break;

            case 1:     // French
                if (version == 0) {
                    symbol = 3;
                }
                else if (version == 3) {
                    symbol = 9;
                }
                else if (version == 6) {
                    symbol = 14;
                }
                break;

            case 2:     // Spanish
                if (version == 0
                        || version == 7) {
                    symbol = 0;
                }
                else if (version == 1) {
                    symbol = 3;
                }
                else if (version == 3
                        || version == 4) {
                    symbol = 5;
                }
                else if (version == 5) {
                    symbol = 7;
                }
                else if (version == 8
                        || version == 9) {
                    symbol = 21;
                }
                break;

            case 3:     // Portuguese
                if (version == 1) {
                    symbol = 17;
                }
                break;

            case 4:     // Italian
                if (version == 3
                        || version == 4) {
                    symbol = 15;
                }
                break;

            case 5:     // Chinese
                if (version == 2
                        || version == 3
                        || version == 4) {
                    symbol = 19;
                }
                break;
        }

        // Returns an empty string both when no symbol was chosen and when the index is past the
        // end of the array, so a short resource array does not cause an exception.
        if (symbol >= 0) {
            final String[] copyrights = context.getResources().getStringArray(
                    R.array.array_copyrights);
            if (symbol < copyrights.length) {
                return copyrights[symbol];
            }
        }

        return "";
    }
}
