/*
 * Holds one named fence with an integer id and an integer state, and converts it to and from a
 * JSON object with the keys id, name and state. Changing the state through setState marks the
 * object changed and notifies its observers with no argument, so a registered observer can persist
 * the fence. A fence made with the two-argument constructor starts with state -1. Both fromJson
 * and toJson return null when JSON handling throws.
 */
package com.bosch.rrc.app.module.hed.fence;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class Fence extends Observable {

    private int id;
    private String name;
    private int state;

    protected Fence(final int id, final String name){
        this(id, name, -1);
    }

    private Fence(final int id, final String name, final int state){
        this.id = id;
        this.name = name;
        this.state = state;
    }

    /**
     * Returns null when the text is not valid JSON or lacks any of the three keys, because getInt
     * and getString then throw JSONException, which is caught and printed here.
     */
    public static Fence fromJson(String json){
        JSONObject object;
        Fence fence = null;
        try {
            object = new JSONObject(json);
            fence = new Fence(object.getInt("id"), object.getString("name"), object.getInt("state"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fence;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(final int state){
        this.state = state;
        // setChanged must come before notifyObservers, otherwise Observable skips the notification
        // and observers never see the new state.
        super.setChanged();
        super.notifyObservers();
    }


    protected String toJson(){
        String jsonString = null;
        JSONObject object = new JSONObject();
        try {
            object.put("id", getId())
                    .put("name", getName())
                    .put("state", getState());
            jsonString = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    @Override
    public String toString() {
        return String.format("Fence [id=%s, name=%s, state=%s]", id, name, state);
    }
}
