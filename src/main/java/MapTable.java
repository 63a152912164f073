/**
 * Holds two tables, each with 27 entries and indexed by map number: the pack file that a map is
 * read from, and the map's name.
 */
public interface MapTable {
	/**
	 * Maps 0–5 and 15–20 use map1.pak; maps 6–14 and 21–26 use map2.pak.
	 */
	public static String[] mapFiles = {
	"map1.pak",	"map1.pak",	"map1.pak",	"map1.pak",	"map1.pak",
	"map1.pak",
	
	"map2.pak",	"map2.pak",	"map2.pak",	"map2.pak",	"map2.pak",
	"map2.pak",	"map2.pak",	"map2.pak",	"map2.pak",
	
	"map1.pak",	"map1.pak",	"map1.pak",	"map1.pak",	"map1.pak",
	"map1.pak",	
	
	"map2.pak",	"map2.pak",	"map2.pak",	"map2.pak",	"map2.pak",
	"map2.pak",	
	
	};
	/**
	 * Filled once, by calling createMapNames, when the interface is initialised.
	 */
	public static String[] mapNames = createMapNames();
	
	static String[] createMapNames(){
	
	String[] mapNames = {"map0", "map1", "map2", "map3", "map4", "map5", "map6", "map7", "map8", "map9", "map10", "map11", "map12", "map13", "map14", "map15", "map16", "map17", "map18", "map19", "map20", "map21", "map22", "map23", "map24", "map25", "map26"} ;
	
	
	
	return mapNames;
	}
	
	
	
	
}
