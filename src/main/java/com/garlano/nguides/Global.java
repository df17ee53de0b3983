/*
 * Static state shared across the app: the POI markers, the user's position, the map key, the id of
 * the POI chosen on the map, and layout bounds. Callers fill the marker list and position before
 * the map activity starts, which reads them in onCreate and writes POI_id_clicked back when a POI
 * is chosen.
 */
package com.garlano.nguides;

import java.util.Vector;

public class Global
{     
	public static int x0 = 0, y0 = 0, width = 0, height = 0;
	
	public static Vector<Point> marker_list = new Vector<Point>();
	static class Point
	{
		String POI_id;
		String nome;
		double xll;
		double yll;
	} 
	
	/**
	 * Holds the snippet of the tapped marker, which is the POI id given to add_marker.
	 */
	public static String POI_id_clicked = "";
	public static String map_key = "";
	
	public static boolean has_user_pos = false;
	public static double user_pos_xll, user_pos_yll;
	
    public static void add_marker(String POI_id, String nome, double xll, double yll)
    {
    	Point p = new Point();
    	p.POI_id = POI_id;
    	p.nome = nome;
    	p.xll = xll;
    	p.yll = yll;
    	marker_list.add(p);
    }
    
    public static void set_user_pos(double xll, double yll)
    {
    	user_pos_xll = xll;
    	user_pos_yll = yll;
    	has_user_pos = true;
    }
    
    /**
     * Only lowers the flag; the old coordinates stay in user_pos_xll and user_pos_yll until
     * set_user_pos overwrites them.
     */
    public static void clear_markers()
    {
    	marker_list.clear();
    	has_user_pos = false;
    }
}
