/*
 * Orders records by distance from a search position and builds a bounding-box filter around that
 * position. formatResults stores each record's great-circle distance in metres as an integer meta
 * named "__DISTANCE_IN_METRES__", then sorts the list in place. Records that have a distance come
 * first, nearest first, and records without a position go last. getPositionWhereClause turns the
 * search radius into a latitude/longitude rectangle for a SQL-style BETWEEN filter. The box is
 * wider than the circle: its corners lie farther away than the radius.
 */
package cc.diffusion.progression.android.utils;

import cc.diffusion.progression.ws.mobile.base.AddressedRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfProperty;
import cc.diffusion.progression.ws.mobile.base.Position;
import cc.diffusion.progression.ws.mobile.base.Property;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.message.SearchLocation;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalizedSearch {
    /**
     * Approximate metres per degree of latitude; longitude reuses it, scaled by the cosine of the
     * latitude.
     */
    private static final BigDecimal ONE_DEGREE_OF_LATITUDE_IN_METRES = new BigDecimal(111000);

    private SearchLocation searchLocation;

    public LocalizedSearch(SearchLocation searchLocation) {
        this.searchLocation = searchLocation;
    }

    /**
     * Add distances to localized records, order records by distance.
     *
     * @param records The list of localized records.
     */
    public void formatResults(List<Record> records) {
        Property distanceProp;

        for (Record r : records) {
            // The metas list is created on demand so that the distance property can be attached.
            if (r.getMetas() == null) {
                r.setMetas(new ArrayOfProperty());
            }

            // Reusing an existing distance meta stops repeated calls from adding duplicates; the
            // meta is overwritten with a fresh value, which is null for records without a
            // position.
            distanceProp = RecordsUtils.getMeta(r, "__DISTANCE_IN_METRES__");

            if (distanceProp == null) {
                distanceProp = new Property();
                distanceProp.setName("__DISTANCE_IN_METRES__");
                distanceProp.setValue(getDistance(r));
                r.getMetas().getProperty().add(distanceProp);
            } else {
                distanceProp.setValue(getDistance(r));
            }
        }

        sortRecordByDistanceFromCenter(records);
    }

    private void sortRecordByDistanceFromCenter(List<Record> activityRecords) {
        Collections.sort(activityRecords, new Comparator<Record>() {
            // Reads back the metas that formatResults just wrote, so it depends on that step. Two
            // nulls compare equal, and a null sorts after any number. For example, distances 500
            // and 120 give 380, so the record at 120 comes first.
            @Override
            public int compare(Record r1, Record r2) {
                // Who's the closest?
                final Integer distance1 = (Integer)RecordsUtils.getMetaValue(r1, "__DISTANCE_IN_METRES__");
                final Integer distance2 = (Integer)RecordsUtils.getMetaValue(r2, "__DISTANCE_IN_METRES__");

                // Points without location are always at the end of the list
                if (distance1 == null && distance2 == null) {
                    // No location in both the records, they are equals!
                    return 0;
                } else if (distance1 == null) {
                    // No distance on r1: ALWAYS BE LAST!
                    return 1;
                } else if (distance2 == null) {
                    // No distance on r2: ALWAYS BE LAST!
                    return -1;
                } else {
                    // Both record have a location defined
                    return distance1 - distance2;
                }
            }
        });
    }

    /**
     * Only an AddressedRecord with both an address and a position gets a distance; anything else
     * returns null, which the sort places last. The double is truncated toward zero, so 152.9 m
     * becomes 152.
     */
    private Integer getDistance(Record r) {
        AddressedRecord lr;

        if (r instanceof AddressedRecord) {
            lr = (AddressedRecord) r;
            if (lr.getAddress() != null && lr.getAddress().getPosition() != null) {
                Position p = lr.getAddress().getPosition();
                return Double.valueOf(computeDistance(this.searchLocation.getPosition(), p)).intValue();
            }
        }
        return null;
    }

    /**
     * Unwraps both positions to primitive degrees for the haversine computation below.
     */
    private static double computeDistance(Position p1, Position p2) {
        return computeDistance(
            p1.getLatitude().doubleValue(),
            p1.getLongitude().doubleValue(),
            p2.getLatitude().doubleValue(),
            p2.getLongitude().doubleValue()
        );
    }

    /**
     * Computes the distance between 2 geographic points.
     * @return The distance in metres.
     */
    private static double computeDistance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula on a sphere of radius 6,371,000 m: a is the squared half-chord and c
        // the angular distance in radians. For example, two points one degree of latitude apart on
        // the same meridian give c ≈ 0.017453, which is about 111,195 m.
        double earthRadius = 6371000; //meters
        double dLat = Math.toRadians(lat1 - lat2);
        double dLng = Math.toRadians(lon1 - lon2);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 0;
        try {
            c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        } catch (Exception e) {
            return -1;
        }
        return earthRadius * c;
    }

    public String getPositionWhereClause() {
        // topLeft holds the minimum latitude and longitude and bottomRight the maximum, so each
        // BETWEEN runs from low to high. The bounds are concatenated as Java double text.
        PositionRectangle r = calculatePositionRectangle(this.searchLocation.getPosition(), this.searchLocation.getRadiusInMetres());

        return "("
            + "latitude" + " BETWEEN " + r.getTopLeftPosition().getLatitude() + " AND " + r.getBottomRightPosition().getLatitude()
            + " AND "
            + "longitude" + " BETWEEN " + r.getTopLeftPosition().getLongitude() + " AND " + r.getBottomRightPosition().getLongitude()
            + ")";
    }

    /**
     * Half-extents in degrees, rounded to six decimals: radius/111000 for latitude and
     * radius/(111000·cos(latitude)) for longitude. For example, 1,110 m at latitude 60° gives 0.01
     * degrees north-south and 0.02 east-west, because cos 60° is 0.5.
     */
    public PositionRectangle calculatePositionRectangle(Position p, int radiusInMetres) {
        BigDecimal radius = new BigDecimal(String.valueOf(radiusInMetres));
        BigDecimal differenceBetweenTheNorthAndSouth = radius.divide(ONE_DEGREE_OF_LATITUDE_IN_METRES, 6, BigDecimal.ROUND_HALF_UP);
        BigDecimal differenceBetweenTheEastAndWest = radius.divide(new BigDecimal(String.valueOf(Math.cos(Math.toRadians(p.getLatitude())))).multiply(ONE_DEGREE_OF_LATITUDE_IN_METRES).abs(), 6, BigDecimal.ROUND_HALF_UP);

        // The box is centred on p, and each corner is the centre minus or plus the half-extents.
        PositionRectangle r = new PositionRectangle();

        r.setTopLeftPosition(new Position());
        r.getTopLeftPosition().setLatitude(p.getLatitude() - differenceBetweenTheNorthAndSouth.doubleValue());
        r.getTopLeftPosition().setLongitude(p.getLongitude() - differenceBetweenTheEastAndWest.doubleValue());

        r.setBottomRightPosition(new Position());
        r.getBottomRightPosition().setLatitude(p.getLatitude() + differenceBetweenTheNorthAndSouth.doubleValue());
        r.getBottomRightPosition().setLongitude(p.getLongitude() + differenceBetweenTheEastAndWest.doubleValue());

        return r;
    }

    /**
     * Holds the two opposite corners produced by calculatePositionRectangle.
     */
    private class PositionRectangle {
        private Position topLeftPosition;
        private Position bottomRightPosition;

        public Position getTopLeftPosition() {
            return topLeftPosition;
        }

        public void setTopLeftPosition(Position topLeftPosition) {
            this.topLeftPosition = topLeftPosition;
        }

        public Position getBottomRightPosition() {
            return bottomRightPosition;
        }

        public void setBottomRightPosition(Position bottomRightPosition) {
            this.bottomRightPosition = bottomRightPosition;
        }
    }
}
