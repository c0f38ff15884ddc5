/*
 * Defines the settings schema, with its activity keys, default values and a normalize step that
 * clamps each value into its allowed range or set. load reads a JSON string from the "lili"
 * preferences and normalizes it, and it returns the defaults on any error. save normalizes before
 * writing, so both paths apply the same rules. en and text pick a language by calling load, and
 * active lists the enabled activities in KEYS order.
 */
package com.melrinor.lili;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Config {
  /**
   * This order fixes the order that active() returns and the keys normalize copies, and any other
   * activity key is dropped.
   */
  public static final String[] KEYS = {"roam","mouse","footprints","notes","photos","yarn","box","butterfly","pounce","tail","roll","pet","sleep","peek","push","groom","stretch"};
  public static final String SUPPORT = "https://t.me/example_support";
  public static JSONObject defaults(){try{JSONObject o=new JSONObject();o.put("language","fa");o.put("sound",true);o.put("volume",65);o.put("size",48);o.put("mischief",1);o.put("minDelay",10);o.put("maxDelay",25);o.put("touchSeconds",8);o.put("online",true);JSONObject a=new JSONObject();for(String k:KEYS)a.put(k,true);o.put("activities",a);return o;}catch(JSONException e){throw new IllegalStateException(e);}}
  /**
   * Any language but "en" becomes "fa". Size and volume must match one of three allowed values or
   * fall back to the default, while mischief is clamped to 0..2, minDelay to 3..300, touchSeconds
   * to 1..8, and maxDelay to min..600. With minDelay 400 and maxDelay 5, for example, both become
   * 300.
   */
  public static JSONObject normalize(JSONObject in){JSONObject d=defaults();try{d.put("language",!"en".equals(in.optString("language"))?"fa":"en");d.put("sound",in.optBoolean("sound",true));d.put("online",in.optBoolean("online",true));int size=in.optInt("size",48),volume=in.optInt("volume",65);d.put("size",size==32||size==48||size==64?size:48);d.put("volume",volume==30||volume==65||volume==100?volume:65);d.put("mischief",Math.max(0,Math.min(2,in.optInt("mischief",1))));int min=Math.max(3,Math.min(300,in.optInt("minDelay",10)));d.put("minDelay",min);d.put("maxDelay",Math.max(min,Math.min(600,in.optInt("maxDelay",25))));d.put("touchSeconds",Math.max(1,Math.min(8,in.optInt("touchSeconds",8))));JSONObject source=in.optJSONObject("activities"),target=d.getJSONObject("activities");for(String k:KEYS)target.put(k,source==null||source.optBoolean(k,true));return d;}catch(JSONException e){throw new IllegalStateException(e);}}
  public static JSONObject load(Context c){try{return normalize(new JSONObject(c.getSharedPreferences("lili",Context.MODE_PRIVATE).getString("settings",defaults().toString())));}catch(Exception e){return defaults();}}
  public static boolean save(Context c,JSONObject value){return c.getSharedPreferences("lili",Context.MODE_PRIVATE).edit().putString("settings",normalize(value).toString()).commit();}
  /**
   * Each call re-reads and re-normalizes the stored settings.
   */
  public static boolean en(Context c){return "en".equals(load(c).optString("language"));}
  public static String text(Context c,String fa,String en){return en(c)?en:fa;}
  /**
   * A missing activities object or key counts as enabled.
   */
  public static String[] active(JSONObject s){ArrayList<String>r=new ArrayList<>();JSONObject a=s.optJSONObject("activities");for(String k:KEYS)if(a==null||a.optBoolean(k,true))r.add(k);return r.toArray(new String[0]);}
}
