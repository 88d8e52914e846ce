// Stand-in for the map store server's content: writes a small sample data folder for
// MapStoreServer (maps made as zips of a few small text files, and the static files).
package mapstore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Maps: "ridge" and "meadow" (one zip, parts asked for by name), "valley" (two zips, one per round
 * with nextpart, token urls) and "slowpass" (one zip, the first part-list request answers backoff).
 */
public class MapStoreSampleData {
	public static final String[] MT_LAYERS = {
		"__#@$__start:state", "2", "MT", "Montana",
		"__#@$__start:user_layer", "2", "Public Land", "Public land",
		"__#@$__start:layer", "8", "PUBLICLAND", "publand", "1", "Public Land", "Federal and state land", "-110.0", "47.0", "7",
		"__#@$__start:ltags", "2", "Owner", "own_name", "Acerage", "gis_acres", "__#@$__end:ltags",
		"__#@$__start:layer", "5", "BLOCKACCESS", "block", "0", "Block Management", "Access areas",
		"__#@$__start:state", "2", "NATIONAL", "National",
		"__#@$__start:user_layer", "2", "Wilderness", "Wilderness areas",
		"__#@$__start:layer", "5", "WILDERNESS", "wild", "0", "Wilderness", "Designated wilderness" };

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java mapstore.MapStoreSampleData DATA_DIR");
			System.exit(2);
		}
		write(new File(args[0]));
		System.out.println("sample data written to " + args[0]);
	}

	public static void write(File dir) throws IOException {
		File maps = new File(dir, "maps");
		new File(maps, "valley").mkdirs();
		zip(new File(maps, "ridge.zip"), "ridge/", mapFiles("Ridge", 46.5, -110.2));
		text(new File(maps, "ridge.properties"), "partsize=300\ntokens=0\n");
		zip(new File(maps, "valley/part_00.zip"), "valley/", mapFiles("Valley north", 46.7, -110.4));
		zip(new File(maps, "valley/part_01.zip"), "valley/south/", mapFiles("Valley south", 46.6, -110.4));
		text(new File(maps, "valley.properties"), "partsize=300\n");
		zip(new File(maps, "slowpass.zip"), "slowpass/", mapFiles("Slow Pass", 46.9, -110.9));
		text(new File(maps, "slowpass.properties"), "backoff=1\n");
		zip(new File(maps, "meadow.zip"), "meadow/", mapFiles("Meadow", 46.8, -110.6));

		File st = new File(dir, "static");
		st.mkdirs();
		String layers = String.join("\n", MT_LAYERS) + "\n";
		zip(new File(st, "huntlayers.zip"), "", new String[] {
			"states.grp", "key,value\nMT\nMontana\n",
			"MT_hunt_layers.txt", layers,
			"default_enabled_hunt_layers.txt", layers });
		text(new File(st, "hunt_states.txt"), "key,value\nMT\nMontana\nID\nIdaho\nWY\nWyoming\n");
		text(new File(st, "hunt_bgmaps.txt"), "key,name,url,style\n"
			+ "store_topo_raster\nStore Topo (Raster)\n${BASE}/files/tilejson/store_topo.json\n0\n"
			+ "store_outdoor_vector\nStore Outdoor (Vector)\n${BASE}/files/styles/store_outdoor.json\n1\n");
		text(new File(st, "rparams.txt"), "<rpar num_sig=\"3\" min_maps=\"1\" num_days=\"1\" map_views=\"10\""
			+ " days_remind=\"3\" max_remind=\"3\" show_perm=\"1\"><title><![CDATA[Rate this app]]></title>"
			+ "<message>Do you like the maps?</message><ok>Rate now</ok><cncl>Later</cncl></rpar>\n");
		text(new File(st, "catalog.xml"), "<catalog><item id=\"ridge\" name=\"Ridge\"/>"
			+ "<item id=\"valley\" name=\"Valley\"/></catalog>\n");
		String[] grids = { "low", "medium", "high" };
		for (int i = 0; i < grids.length; i++) {
			text(new File(st, "grid_hunting_" + grids[i] + ".json"), tileJson("grid_" + grids[i],
				"${BASE}/files/tiles/grid_" + grids[i] + "/{z}/{x}/{y}.pbf", "vector"));
		}

		File files = new File(dir, "files");
		new File(files, "tilejson").mkdirs();
		new File(files, "styles").mkdirs();
		text(new File(files, "tilejson/store_topo.json"), tileJson("store_topo",
			"${BASE}/files/tiles/topo/{z}/{x}/{y}.png", "raster"));
		text(new File(files, "styles/store_outdoor.json"), "{\"version\":8,\"name\":\"Store Outdoor\","
			+ "\"sources\":{},\"layers\":[{\"id\":\"bg\",\"type\":\"background\"}]}\n");
		text(new File(files, "trail.gpx"), "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"mapstore\">"
			+ "<wpt lat=\"46.52\" lon=\"-110.21\"><name>Trailhead</name></wpt>"
			+ "<rte><name>Ridge Trail</name><rtept lat=\"46.50\" lon=\"-110.20\"><name>Start</name></rtept>"
			+ "<rtept lat=\"46.51\" lon=\"-110.22\"></rtept><rtept lat=\"46.53\" lon=\"-110.25\"><name>Top</name></rtept>"
			+ "</rte></gpx>\n");

		text(new File(dir, "dsn_to_map.txt"), "q46110a1 ridge\nq46110b1 valley\nq46110c1 slowpass\nq46110d1 meadow\n");
		text(new File(dir, "places.txt"), "Ridge Trailhead|46.52|-110.21\nValley Camp|46.65|-110.40\n");
	}

	private static String[] mapFiles(String name, double lat, double lon) {
		StringBuilder features = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
		for (int i = 0; i < 8; i++) {
			features.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"properties\":{\"name\":\"" + name + " " + i
				+ "\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + (lon + i * 0.013) + "," + (lat - i * 0.007) + "]}}");
		}
		features.append("]}\n");
		return new String[] {
			"info.txt", "name=" + name + "\nlat=" + lat + "\nlon=" + lon + "\n",
			"features.geojson", features.toString(),
			"style.json", "{\"version\":8,\"name\":\"" + name + "\",\"sources\":{},\"layers\":[]}\n" };
	}

	private static String tileJson(String name, String tiles, String type) {
		return "{\"tilejson\":\"2.2.0\",\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"minzoom\":0,\"maxzoom\":14,"
			+ "\"bounds\":[-117,44,-104,49],\"tiles\":[\"" + tiles + "\"]}\n";
	}

	private static void zip(File f, String prefix, String[] namesAndTexts) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			zos.putNextEntry(new ZipEntry(prefix + namesAndTexts[i]));
			zos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			zos.closeEntry();
		}
		zos.close();
	}

	private static void text(File f, String s) throws IOException {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}
}
