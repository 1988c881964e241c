/*
 * Holds one navigation entry: an id, a label, an icon, an optional URL, and a list of children
 * with a derived list of the non-hidden ones. An entry is built either from an id, icon resource
 * and label, or from a JSON object giving the label, url, external flag and a drawable name.
 * addChild and setChildHidden rebuild visibleChildren, so the positions the adapter uses stay in
 * step.
 */
package com.garrotec.podcaster.view.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.garrotec.podcaster.model.JsonHelper;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class NavigationItem {

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_HEADER = 1;
	
	public boolean active;
	public boolean hidden;
	public int type;
	
	public int id;
	private int iconRes;

	private JsonObject json;
	private String label;
	private String url;
	private boolean external;

	private Drawable icon;
	
	private ArrayList<NavigationItem> children;
	private ArrayList<NavigationItem> visibleChildren;
	
	
	public NavigationItem (int id, int normalIconRes, String label)
	{
		this.active = false;
		this.hidden = false;
		this.id = id;
		this.type = TYPE_NORMAL;
		this.iconRes = normalIconRes;
		this.label = label;
		
		this.children = new ArrayList<NavigationItem>();
		this.visibleChildren = new ArrayList<NavigationItem>();
	}
	public NavigationItem (int id, int normalIconRes, String label, int type)
	{
		this.active = false;
		this.hidden = false;
		this.id = id;
		this.type = type;
		this.iconRes = normalIconRes;
		this.label = label;
		
		this.children = new ArrayList<NavigationItem>();
		this.visibleChildren = new ArrayList<NavigationItem>();
	}
	/**
	 * The "image" name is resolved to a drawable id here. A missing name, or one that matches no
	 * drawable, leaves icon null. Id and type keep their default of 0, so the entry is
	 * TYPE_NORMAL.
	 */
	public NavigationItem (Context context, JsonObject json) {
		this.json = json;
		
		this.label = JsonHelper.getString(this.json, "label", "");
		this.url = JsonHelper.getString(this.json, "url", "");
		this.external = JsonHelper.getBoolean(this.json, "external", false);
		
		String iconName = JsonHelper.getString(this.json, "image", "");
		
		if (context != null && iconName.length() > 0) {
			int resource = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
			
			if (resource != 0)
				this.icon = ContextCompat.getDrawable(context, resource);
		}
	}
	
	private void rebuildVisibleChildren() {
		visibleChildren.clear();
		
		for (int i = 0; i < this.children.size(); i++) {
			NavigationItem item = this.children.get(i);
			
			if (!item.hidden)
				visibleChildren.add(item);
		}
	}
	
	/**
	 * Loads the resource once and caches it, and an iconRes of 0 means no icon. mutate gives this
	 * entry its own drawable state, so the adapter's colour filter does not tint other drawables
	 * from the same resource.
	 */
	public Drawable loadIcon(Context context) {
		if (this.icon == null && this.iconRes != 0) {
			Drawable drawable = ContextCompat.getDrawable(context, this.iconRes);
			
			if (drawable != null)
				this.icon = drawable.mutate();
		}
		
		return this.icon;
	}
	public NavigationItem getVisibleChild(int index) {
		return this.visibleChildren.get(index);
	}

	public void addChild(int id, int normalIcon, String label) {
		NavigationItem item = new NavigationItem(id, normalIcon, label);
		
		addChild(item);
	}
	public void addChild(NavigationItem item)
	{
		if (item != null) {
			this.children.add(item);
			rebuildVisibleChildren();
		}
	}
	public boolean isExternal() {
		return external;
	}
	/**
	 * Returns true only when a child with that id exists and its hidden state actually changed,
	 * which tells the caller whether a redraw is needed.
	 */
	public boolean setChildHidden(int childId, boolean hidden) {
		NavigationItem item = findChildById(childId);
		boolean result = false;
		
		if (item != null && item.hidden != hidden) {
			item.hidden = hidden;
			rebuildVisibleChildren();
			result = true;
		}
		
		return result;
	}
	/**
	 * Searches all children, hidden ones included.
	 */
	public NavigationItem findChildById (int childId)
	{
		for (int i =0; i < this.children.size(); i++) {
			NavigationItem child = this.children.get(i);
			
			if (child.id == childId) {
				return child;
			}
		}
		
		return null;
	}
	public boolean hasUrl() {
		return this.url != null && this.url.length() > 0;
	}
	public String getUrl() {
		return this.url;
	}
	public int getVisibleChildCount() {
		return visibleChildren.size();
	}
	/**
	 * Stores an empty string in place of a null label, so callers can set text without a null
	 * check.
	 */
	public String getLabel() {
		if (label == null)
			label = "";
		
		return label;
	}
}
