package app.backup.database;

import android.util.Log;

import app.model.MetaObject2;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.ObjectSearch;
import app.model.SearchFilter;
import app.util.AppUtils;
import app.util.ValueHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Data access object used to perform object searches from the local offline database
 */
public class SearchDao extends OfflineDatabase {

    public SearchDao(DataRepository dataRepository) {
        super(dataRepository);
    }

    /**
     * Replaces every occurrence of the given placeholder in the SQL statement with the given value
     *
     * @param sql The current state of the statement
     * @param placeholder The placeholder to replace
     * @param value The value for this placeholder
     *
     * @return The number of replaced occurrences
     */
    public final int replacePlaceholders(StringBuilder sql, String placeholder, String value) {
        int position = sql.indexOf(placeholder);
        int count = 0;

        while (position != -1) {
            count++;
            sql.replace(position, position + placeholder.length(), value);
            position = sql.indexOf(placeholder, position + value.length());
        }

        return count;
    }

    /**
     * Start a search by a given <paramref name="metaObject"/>
     *
     * @param searchfields The search fields
     * @param selectedFilter The selected filter in the object
     * @param metaObject The current meta object
     * @param currentpage the current page of the search.
     * @param onlyKey Determines whether or not the search is performed over the key field.
     * @param elementCount Receives the total number of found records
     *
     * @return List of the found data objects
     */
    public List<MetaObject2> search(Map<String, String> searchfields, String selectedFilter, MetaObject metaObject, int currentpage, boolean onlyKey, ValueHolder<Integer> elementCount) {
        return search(searchfields, selectedFilter, metaObject,currentpage,onlyKey,elementCount,false);
    }

    /**
     * Start a search by a given <paramref name="metaObject"/>
     *
     * @param searchfields The search fields
     * @param selectedFilter The selected filter in the object
     * @param metaObject The current meta object
     * @param currentpage the current page of the search.
     * @param onlyKey Determines whether or not the search is performed over the key field.
     * @param elementCount Receives the total number of found records
     * @param suppressNumResults Determines whether the result is returned without paging.
     *
     * @return List of the found data objects
     */
    public List<MetaObject2> search(Map<String, String> searchfields, String selectedFilter, MetaObject metaObject, int currentpage, boolean onlyKey, ValueHolder<Integer> elementCount, boolean suppressNumResults) {

        ArrayList<MetaObject2> result = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        StringBuilder fromPart = new StringBuilder();
        List<String> values = new ArrayList<>();
        String[] params;

        // When onlyKey is set, the search is done on the key field only
        if (onlyKey) {
            String keyField = "";

            if (searchfields.containsKey(keyField)) {
                keyField = searchfields.get(keyField);
            } else if (searchfields.containsKey(metaObject.getKeyField().name)) {
                keyField = searchfields.get(metaObject.getKeyField().name);
            }

            // Search by the key value provided by the search fields
            values.add(keyField);

            sql.append(String.format("SELECT %s FROM [%s] WHERE [%s] = ? AND isDeleted = 0", buildColumnList(metaObject), metaObject.name, metaObject.getKeyField().name));
            params = values.toArray(new String[values.size()]);

            fromPart.append(String.format("[%s] WHERE [%s] = ? AND isDeleted = 0", buildColumnList(metaObject), metaObject.name, metaObject.getKeyField().name));
        } else {

            // Get the search definition for the selected filter
            ObjectSearch searchFilter = metaObject.objectSearches.containsKey(selectedFilter) ? metaObject.objectSearches.get(selectedFilter) : null;
            Map<String, Object> offlineFilters = searchFilter != null ? searchFilter.filters : null;

            // Make sure the offline filters are set
            if (offlineFilters == null) {
                offlineFilters = new HashMap<>();
            }

            // Build the sql from the given SearchFilter
            if (searchFilter != null) {

                StringBuffer searchSql = new StringBuffer();
                Pattern p = Pattern.compile("\\[\\[(.*?)\\]\\]");
                String query = searchFilter.searchQuery.replace("'{0}'", String.format("[[%s]]", "dashfaceDefaultSearchFilter")).replace("{0}", String.format("[[%s]]", "dashfaceDefaultSearchFilter"));

                // First Clean the Sort Query
                if (searchfields.containsKey("SortOrder")) {
                    String sortBegin = String.format("[[%s]]", "SortBegin");
                    String sortEnd = String.format("[[%s]]", "SortEnd");
                    if (query.contains(sortBegin) && query.contains(sortEnd) && query.indexOf(sortBegin) < query.indexOf(sortEnd)) {
                        //Remove Begins and End
                        try {
                            query = String.format("%s%s", query.substring(0, query.indexOf(sortBegin)), query.substring(query.indexOf(sortEnd)+sortEnd.length()));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                Matcher m = p.matcher(query);

                // This match the search filter by [[sname]] and fill the found placeholder
                while (m.find()) {

                    String replacement = "?";

                    switch (m.group(1)) {
                        case "dashfaceDefaultSearchFilter":
                            // The default search filter tag is reserved for the textbox search
                            for (String key : searchfields.keySet()) {
                                if (key.equals("")) {
                                    values.add(searchfields.get(key).trim().replace("*", "%"));
                                    break;
                                }
                            }
                            break;

                        case "SortOrder":
                            if (!searchfields.containsKey("SortOrder")) {
                                replacement = "";
                            } else {
                                replacement = new StringBuilder(" Order By ").append(searchfields.get("SortOrder")).toString();
                            }
                            break;

                        default:
                            // This will match the fields
                            if (offlineFilters.containsKey(m.group(1))) {
                                SearchFilter filter = (SearchFilter) offlineFilters.get(m.group(1));
                                if (filter != null && searchfields.containsKey(m.group(1))) {
                                    StringBuilder placeHolderSql = new StringBuilder(filter.filterQuery);
                                    if (searchfields.containsKey(m.group(1))) {
                                        SearchFilter offlineFilter = (SearchFilter) offlineFilters.get(m.group(1));
                                        String latitudeString = "91";
                                        String longitudeString = "181";

                                        // Get the Latitude and Longitude, if they are available, otherwise use default values that are out of range
                                        if (searchfields.containsKey("Latitude")) {
                                            latitudeString = searchfields.get("Latitude");
                                        }

                                        if (searchfields.containsKey("Longitude")) {
                                            longitudeString = searchfields.get("Longitude");
                                        }

                                        replacePlaceholders(placeHolderSql, "[Latitude]", latitudeString);
                                        replacePlaceholders(placeHolderSql, "[Longitude]", longitudeString);

                                        String value = searchfields.get(m.group(1));

                                        switch (offlineFilter.fieldType) {
                                            case STRING:
                                            case NUMERIC:
                                                // Replace the quoted and the unquoted value placeholders
                                                int numReplacements = replacePlaceholders(placeHolderSql, "'{0}'", "?");
                                                numReplacements += replacePlaceholders(placeHolderSql, "{0}", "?");

                                                for (int i = 0; i < numReplacements; i++) {
                                                    values.add(value);
                                                }

                                                break;

                                            case DATETIME:

                                                // Date is a bit more complicated as it can be either a single date or a date period
                                                Calendar startDate = null;
                                                Calendar endDate = null;

                                                if (value.contains(":")) {
                                                    String[] dates = value.split(":");
                                                    long epoch;

                                                    // Get the start date
                                                    if (dates.length > 0 && dates[0] != null) {
                                                        epoch = Integer.valueOf(dates[0]) * 1000L;
                                                        startDate = Calendar.getInstance();
                                                        startDate.setTimeInMillis(epoch - startDate.getTimeZone().getOffset(epoch));
                                                    } else {
                                                        startDate = Calendar.getInstance();
                                                        startDate.setTime(new Date(Long.MIN_VALUE));
                                                    }

                                                    // Get the End Date
                                                    if (dates.length > 1 && dates[1] != null && !dates[1].equals("0")) {
                                                        epoch = Integer.valueOf(dates[1]) * 1000L;
                                                        endDate = Calendar.getInstance();
                                                        endDate.setTimeInMillis(epoch - endDate.getTimeZone().getOffset(epoch));
                                                    } else {
                                                        endDate = Calendar.getInstance();
                                                        endDate.setTime(new Date(Long.MAX_VALUE));
                                                    }
                                                } else {
                                                    long epoch = Integer.valueOf(value) * 1000L;
                                                    startDate = Calendar.getInstance();
                                                    startDate.setTimeInMillis(epoch - startDate.getTimeZone().getOffset(epoch));
                                                }

                                                if (endDate == null) {
                                                    // Single date - every placeholder gets the same date
                                                    numReplacements = replacePlaceholders(placeHolderSql, "{0}", "?");

                                                    for (int i = 0; i < numReplacements; i++) {
                                                        values.add(AppUtils.formatCalendar(startDate, "yyyy-MM-dd HH:mm:ss"));
                                                    }
                                                } else {
                                                    while (true) {
                                                        int startIndex = placeHolderSql.indexOf("{0}");
                                                        int endIndex = placeHolderSql.indexOf("{1}");

                                                        if (startIndex == -1 && endIndex == -1) {
                                                            // All replaced
                                                            break;
                                                        }

                                                        if (startIndex > -1 && (startIndex < endIndex || endIndex == -1)) {
                                                            placeHolderSql.replace(startIndex, startIndex + "{0}".length(), "?");
                                                            values.add(AppUtils.formatCalendar(startDate, "yyyy-MM-dd HH:mm:ss"));
                                                        } else if (endIndex > -1) {
                                                            placeHolderSql.replace(endIndex, endIndex + "{0}".length(), "?");
                                                            values.add(AppUtils.formatCalendar(endDate, "yyyy-MM-dd HH:mm:ss"));
                                                        }
                                                    }
                                                }
                                                break;

                                            case BOOL:
                                                if (!value.equals("1") && !value.toLowerCase().equals("true")) {
                                                    // Not checked - the filter does not restrict the result
                                                    replacePlaceholders(placeHolderSql, placeHolderSql.toString(), "1=1");
                                                }

                                                break;
                                            case KEY:
                                            case APT:

                                                // Multiple Values. Split and check all other them
                                                StringBuilder part = new StringBuilder();

                                                // The values are separated by ":"
                                                String[] splitValues = value.split(":");
                                                for (int i = 0; i < splitValues.length; i++) {
                                                    if (i > 0) {
                                                        part.append(" OR ");
                                                    }
                                                    part.append(String.format("%s = ?", placeHolderSql.toString()));
                                                    values.add(splitValues[i]);
                                                }

                                                placeHolderSql = part;
                                                break;

                                            // Other field types keep the filter query unchanged
                                            default:
                                                break;
                                        }
                                    }

                                    m.appendReplacement(searchSql, String.format(" AND (%s)", placeHolderSql.toString()));
                                    continue;
                                }
                            }

                            // Fallback - remove the placeholder
                            m.appendReplacement(searchSql, "");
                            continue;
                    }

                    m.appendReplacement(searchSql, replacement);
                }

                // Wrap it up
                m.appendTail(searchSql);

                sql = new StringBuilder(searchSql);
                // Replace the context placeholders
                replacePlaceholders(sql, "[UserReferenceId]", metaRegistry.config.userReferenceId);
                replacePlaceholders(sql, "[GroupReferenceId]", metaRegistry.config.groupReferenceId);
                replacePlaceholders(sql, "[ClientReferenceId]", metaRegistry.config.clientReferenceId);
                replacePlaceholders(sql, "[DeviceId]", AppUtils.getAndroidId());

                try {
                    replacePlaceholders(sql, "[AppVersion]", metaRegistry.context.getPackageManager().getPackageInfo(metaRegistry.context.getPackageName(), 0).versionName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                replacePlaceholders(sql, "[ConfigVersion]", metaRegistry.config.configVersion);
                replacePlaceholders(sql, "[ServiceVersion]", metaRegistry.config.serviceVersion);

                replacePlaceholders(sql, "[Lang]", Locale.getDefault().getLanguage());
                replacePlaceholders(sql, "[LanguageCountryKey]", AppUtils.getCountryCode());

                // Replace Filter as a default value use vor "Input" Filter. It is bound as a parameter,
                // placed among the values by the number of "?" in front of it.
                if (searchfields.containsKey("filter")) {
                    for (String placeholder : new String[] {"'[Filter]'", "[Filter]"}) {
                        for (int position = sql.indexOf(placeholder); position != -1; position = sql.indexOf(placeholder, position)) {
                            values.add(sql.substring(0, position).replaceAll("[^?]", "").length(), searchfields.get("filter"));
                            sql.replace(position, position + placeholder.length(), "?");
                        }
                    }
                }

                // Get the coordinates if available or use default out of range values
                String latitude = "91", longitude = "181";

                if (searchfields.containsKey("Latitude")) {
                    latitude = searchfields.get("Latitude");
                }

                if (searchfields.containsKey("Longitude")) {
                    longitude = searchfields.get("Longitude");
                }

                replacePlaceholders(sql, "[Latitude]", latitude);
                replacePlaceholders(sql, "[Longitude]", longitude);

                // The from part is the statement without the column selection, it is used for the count
                fromPart = new StringBuilder(sql.toString());
                sql = new StringBuilder(String.format("SELECT %s FROM %s", buildColumnList(metaObject), sql.toString()));
            } else {

                // No search definition - select all rows that are not deleted
                sql.append(String.format("SELECT %s FROM [%s] WHERE isDeleted = 0 %s", buildColumnList(metaObject), metaObject.name, "[Limiter]"));
                fromPart.append(String.format("[%s] WHERE isDeleted = 0 %s", metaObject.name, "[Limiter]"));
            }

            // This is used to get the total number of records
            params = values.toArray(new String[values.size()]);
            String countSql = String.format("SELECT count(1) FROM %s", fromPart.toString());
            countSql = countSql.replace("[Limiter]", "");

            try {
                elementCount.value = queryForInt(countSql, params);
            } catch (Exception ex) {
                Log.v("DB", new StringBuilder("SQLite Exception on search: ").append(ex.getMessage()).toString());
            }

            // Add the limit if this needs to be set
            if (metaObject.numResults > 0 && !suppressNumResults) {
                replacePlaceholders(sql, "[Limiter]", String.format(Locale.getDefault(), " LIMIT %d, %d", (currentpage - 1) * metaObject.numResults, metaObject.numResults));
            } else {
                replacePlaceholders(sql, "[Limiter]", "");
            }
        }

        // Now read the result from the data set
        String queryString = sql.toString();

        // Measures the duration of the query
        StopWatch depotWatch = new StopWatch();
        depotWatch.start();
        getDatabase().beginTransaction();
        try {

            Cursor cursor = queryCursor(queryString, params);
            if (cursor == null) {
                getDatabase().endTransaction();
                return result;
            }

            while (cursor.moveToNext()) {
                MetaObject2 searchResult = readUpdate(metaObject, cursor, true, false);
                result.add(searchResult);
            }

            cursor.close();
            getDatabase().setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.v("DB", new StringBuilder("SQLite Exception on search: ").append(ex.getMessage()).toString());
        }

        getDatabase().endTransaction();
        depotWatch.stop();
        Log.v("DB", "Dauer: " + depotWatch.getTime());

        return result;
    }

    /**
     * Append the location filter to the given SQL statement
     *
     * @param sql The SQL to extend
     * @param searchFields The search fields which contain the location on the given field names
     */
    public final void appendLocationFilter(StringBuilder sql, Map<String, String> searchFields) {
        String latitudeString = "91";
        String longitudeString = "181";

        // Get the Latitude and Longitude, if they are available, otherwise use default values that are out of range
        if (searchFields.containsKey("Latitude")) {
            latitudeString = searchFields.get("Latitude");
        }

        if (searchFields.containsKey("Longitude")) {
            longitudeString = searchFields.get("Longitude");
        }

        replacePlaceholders(sql, "[Latitude]", latitudeString);
        replacePlaceholders(sql, "[Longitude]", longitudeString);
    }
}
