package milator.routeassist;

/**
 * Edges found near a position: their ids (edge i runs from vertex i to i+1) and, per edge, the
 * nearest point on it as lon, lat pairs in coordinates.
 */
class RtreeLookupResults {
    public int numresults = 0;
    public int[] edgeids = new int[8];
    public float[] coordinates = new float[16];

    RtreeLookupResults() {
    }

    void add(int edgeid, float lon, float lat) {
        if (numresults == edgeids.length) {
            int[] ids = new int[numresults * 2];
            float[] coords = new float[numresults * 4];
            System.arraycopy(edgeids, 0, ids, 0, numresults);
            System.arraycopy(coordinates, 0, coords, 0, numresults * 2);
            edgeids = ids;
            coordinates = coords;
        }
        edgeids[numresults] = edgeid;
        coordinates[numresults * 2] = lon;
        coordinates[numresults * 2 + 1] = lat;
        numresults++;
    }
}
