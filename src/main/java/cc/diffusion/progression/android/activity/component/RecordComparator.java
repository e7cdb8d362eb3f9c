/*
 * Orders Record objects by a comma-separated list of property paths, each optionally suffixed with
 * '+' for ascending or '-' for descending. The constructor splits the list once. For paths
 * starting with "properties.", it finds the first task type that defines that property and uses
 * the property's widget to decide whether string values compare as numbers, booleans or text.
 * compare walks the paths in order, reading each value through RecordsUtils.getPropertyPathValue,
 * and stops at the first path that tells the two records apart, so later paths only break ties.
 */
package cc.diffusion.progression.android.activity.component;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.android.utils.Utils;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinition;
import cc.diffusion.progression.ws.mobile.base.PropertyDefinitionWidget;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.task.TaskType;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RecordComparator implements java.util.Comparator {
    /**
     * How the string values of one sort path are compared: as text, parsed as numbers, or as
     * true/false flags.
     */
    enum SORT_TYPE {STRING, DOUBLE, BOOL}

    private String[] sorts;
    private ProgressionDao dao;
    /**
     * One entry per element of sorts, at the same index; filled in the constructor, and STRING
     * when the path is not a custom property or no task type defines it.
     */
    private SORT_TYPE[] dynamicSortTypes;

    public RecordComparator(ProgressionDao dao, String sorts) {
        // Entries are not trimmed here but each time they are used, so "name+, properties.amount-"
        // gives the paths "name" and "properties.amount"; an empty string gives one empty path.
        this.sorts = sorts.split(",");
        this.dao = dao;

        dynamicSortTypes = new SORT_TYPE[this.sorts.length];
        List<TaskType> taskTypes = null;

        for (int i = 0; i < this.sorts.length; i++) {
            String sort = this.sorts[i].trim();
            // The direction suffix is dropped here only to find the property name; compare parses
            // it again on every call.
            if (sort.endsWith("+") || sort.endsWith("-")) {
                sort = sort.substring(0, sort.length() - 1);
            }
            dynamicSortTypes[i] = SORT_TYPE.STRING;

            // take the first property matched in all the task types
            if (sort.indexOf("properties.") == 0) {
                if (taskTypes == null) {
                    // Task types are fetched from the dao at most once, and only when some path
                    // names a custom property.
                    taskTypes = dao.getTaskTypes();
                }
                String sortProperty = sort.substring("properties.".length());
                for (TaskType taskType : taskTypes) {
                    PropertyDefinition propDef = RecordsUtils.getPropertyDefinitionByName(taskType, sortProperty);
                    if (propDef != null) {
                        // valueOf throws IllegalArgumentException when the upper-cased widget name
                        // matches no constant, which aborts construction.
                        PropertyDefinitionWidget propDefWidget = PropertyDefinitionWidget.valueOf(propDef.getWidget().toUpperCase());
                        if (propDefWidget == PropertyDefinitionWidget.DATE ||  propDefWidget == PropertyDefinitionWidget.DATETIME
                                ||  propDefWidget == PropertyDefinitionWidget.CURRENCY ||  propDefWidget == PropertyDefinitionWidget.FLOAT
                                ||  propDefWidget == PropertyDefinitionWidget.INTEGER || propDefWidget == PropertyDefinitionWidget.TIME) {
                            // Date, time and numeric widgets are stored as text and compared as
                            // parsed doubles.
                            dynamicSortTypes[i] = SORT_TYPE.DOUBLE;
                        } else if (propDefWidget == PropertyDefinitionWidget.BOOLEAN) {
                            dynamicSortTypes[i] = SORT_TYPE.BOOL;
                        } else {
                            dynamicSortTypes[i] = SORT_TYPE.STRING;
                        }
                        // The first task type that defines the property decides, even if a later
                        // task type gives it another widget.
                        break;
                    }
                }
            }
        }
    }

    public int compare(Object o1, Object o2) throws IllegalArgumentException {
        int result = 0;
        Record rec1 = (Record) o1;
        Record rec2 = (Record) o2;
        // A null record sorts before any non-null record.
        if ((o1 == null) && (o2 != null)) {
            return -1;
        }
        if ((o1 != null) && (o2 == null)) {
            return 1;
        }

        // Stops at the first path with a non-zero result; if every path ties, the records compare
        // equal.
        for (int i = 0; i < sorts.length && result == 0; i++) {
            String sort = sorts[i].trim();
            int direction = 1;
            if (sort.endsWith("+")) {
                sort = sort.substring(0, sort.length() - 1);
            } else if (sort.endsWith("-")) {
                sort = sort.substring(0, sort.length() - 1);
                direction = -1;
            }

            Object comparable1 = RecordsUtils.getPropertyPathValue(dao, rec1, sort);
            Object comparable2 = RecordsUtils.getPropertyPathValue(dao, rec2, sort);
            // A missing value sorts first and returns at once, before the '-' direction is
            // applied, so missing values lead in both ascending and descending order.
            if ((comparable1 == null) && (comparable2 != null)) {
                return -1;
            }
            if ((comparable2 == null) && (comparable1 != null)) {
                return 1;
            }
            if ((comparable1 == null) && (comparable2 == null)) {
                // Both values missing: this path ties, so the next path decides.
                continue;
            }

            double compareResult;
            // The kind of comparison follows the runtime type of the first value, and the second
            // value is cast to that same type.
            if (comparable1 instanceof String) {
                if (dynamicSortTypes[i] == null) {
                    dynamicSortTypes[i] = SORT_TYPE.STRING;
                }

                switch (dynamicSortTypes[i]) {
                    case BOOL:
                        boolean bool1 = "true".equalsIgnoreCase((String) comparable1);
                        boolean bool2 = "true".equalsIgnoreCase((String) comparable2);
                        // true sorts before false: comparing "TRUE" with "false" gives -1.
                        compareResult = (bool1 == bool2) ? 0 : (bool1 && !bool2 ? -1 : 1);
                        break;
                    case DOUBLE:
                        Double d1 = Utils.parseDouble((String) comparable1);
                        Double d2 = Utils.parseDouble((String) comparable2);
                        // A null result from Utils.parseDouble sorts before any parsed number, and
                        // two nulls tie.
                        if (d1 == null && d2 != null) {
                            compareResult = -1;
                        } else if (d1 != null && d2 == null) {
                            compareResult = 1;
                        } else if (d1 == null) {
                            compareResult = 0;
                        } else {
                            // The difference stays a double and only its sign is used below, e.g.
                            // 2.5 - 10 = -7.5 gives -1.
                            compareResult = d1 - d2;
                        }
                        break;
                    default:
                        compareResult = ((String) comparable1).compareTo((String) comparable2);
                }
            } else if (comparable1 instanceof Long) {
                compareResult = (Long) comparable1 - (Long) comparable2;
            } else if (comparable1 instanceof Integer) {
                compareResult = (Integer) comparable1 - (Integer) comparable2;
            } else if (comparable1 instanceof Float) {
                compareResult = (Float) comparable1 - (Float) comparable2;
            } else if (comparable1 instanceof Double) {
                compareResult = (Double) comparable1 - (Double) comparable2;
            } else if (comparable1 instanceof Date) {
                Date d1 = (Date) comparable1;
                Date d2 = (Date) comparable2;
                // Difference in milliseconds since the epoch.
                compareResult = d1.getTime() - d2.getTime();
            } else {
                // Any other type is compared by its String.valueOf text.
                compareResult = String.valueOf(comparable1).compareTo(String.valueOf(comparable2));
            }

            // Reduces the difference to -1, 0 or 1 and then flips it for '-' paths; e.g. 3 against
            // 7 on "count-" gives -4, then -1, then 1.
            result = (compareResult == 0) ? 0 : (compareResult > 0 ? 1 : -1);
            result *= direction;
        }
        return result;
    }
}
