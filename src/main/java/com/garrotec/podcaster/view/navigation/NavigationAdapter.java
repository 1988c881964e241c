/*
 * Backs an expandable navigation list whose groups and children are NavigationItems, some of which
 * can be hidden. The adapter keeps every group in items and derives visibleItems from it, and each
 * group does the same for its children. List positions therefore index the visible lists, while id
 * lookups search everything. The mutators call notifyDataSetChanged only when something changes,
 * and this class overrides it to rebuild visibleItems before the list redraws. Active items have
 * their icon tinted with the theme accent.
 */
package com.garrotec.podcaster.view.navigation;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.tomleykis.R;

import java.util.ArrayList;

public class NavigationAdapter extends BaseExpandableListAdapter {

	private Context context;
	
	/**
	 * All groups in insertion order, hidden ones included.
	 */
	private ArrayList<NavigationItem> items;
	/**
	 * The non-hidden groups in the same order; group positions from the list index into this. It
	 * is rebuilt only in notifyDataSetChanged.
	 */
	private ArrayList<NavigationItem> visibleItems;
	/**
	 * One accent-colour tint shared by every active icon. SRC_ATOP recolours the icon's opaque
	 * pixels and keeps its shape.
	 */
	private ColorFilter highlightFilter;
	
	public NavigationAdapter(Context context) {
		this.context = context;
		this.items = new ArrayList<NavigationItem>();
		this.visibleItems = new ArrayList<NavigationItem>();

		
		int color = ThemeUtils.resolveAttrColor(this.context, R.attr.colorAccent);
		this.highlightFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
	

	
	private void rebuildVisibleItems () {
		visibleItems.clear();
		
		for (int i = 0; i < this.items.size(); i++) {
			NavigationItem item = this.items.get(i);
			
			if (!item.hidden)
				visibleItems.add(item);
		}
	}
	
	/**
	 * Searches all groups, hidden ones included. indexOfGroupId differs: it returns a visible
	 * position, or -1 for a hidden group.
	 */
	public NavigationItem findById(int id) {
		for (int i = 0; i < this.items.size(); i++) {
			NavigationItem item = this.items.get(i);
			
			if (item.id == id)
				return item;
		}
		
		return null;
	}
	
	public NavigationItem getChildNode (int groupPosition, int childPosition) {
		NavigationItem i = getGroupItem(groupPosition);
		
		return i.getVisibleChild(childPosition);
	}
	
	/**
	 * Only visible groups are reset; children keep their active state.
	 */
	public void clearActive() {
		for (int i=0; i < getGroupCount(); i++) {
			NavigationItem item = getGroupItem(i);
			item.active = false;
		}
		
		notifyDataSetChanged();
	}
	
	public void addGroup(int id, int icon, String label) {
		NavigationItem item = new NavigationItem(id, icon, label);
		
		addItem(item);
	}
	public void addGroupWithType(int id, int icon, String label, int type) {
		NavigationItem item = new NavigationItem(id, icon, label, type);
		
		addItem(item);
	}
	/**
	 * Ignores an unknown group or child, and skips the redraw when the state does not change.
	 */
	public void setChildActive(int groupId, int childId, boolean active) {
		NavigationItem group = findById(groupId);
		NavigationItem child = (group != null) ? group.findChildById(childId) : null;
		
		if (child != null && child.active != active) {
			child.active = active;
			notifyDataSetChanged();
		}
	}
	public void setGroupActive(int groupId, boolean active) {
		for (int i = 0; i < this.items.size(); i++) {
			NavigationItem item = this.items.get(i);
			
			if (item.id == groupId) {
				if (item.active != active) {
					item.active = active;
					notifyDataSetChanged();
				}
				
				break;
			}
		}
	}
	public void addItem(NavigationItem i) {
		if (i != null) {
			this.items.add(i);
			notifyDataSetChanged();
		}
	}
	public int indexOfGroupId (int groupId) {
		for (int i = 0; i < getGroupCount(); i++) {
			NavigationItem item = getGroupItem(i);
			
			if (item.id == groupId) {
				return i;
			}
		}
		
		return -1;
	}
	/**
	 * Hiding a group shifts the positions after it once notifyDataSetChanged rebuilds
	 * visibleItems. For example, hiding the second of three groups moves the third from position 2
	 * to 1.
	 */
	public void setItemHidden(int groupId, boolean hidden) {
		for (int i = 0; i < this.items.size(); i++) {
			NavigationItem item = this.items.get(i);
			
			if (item.id == groupId && item.hidden != hidden) {
				item.hidden = hidden;
				notifyDataSetChanged();
				
				break;
			}
		}
	}
	public NavigationItem getGroupItem(int groupPosition) {
		return this.visibleItems.get(groupPosition);
	}
    @Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildNode(groupPosition, childPosition);
	}
    /**
     * Ids are plain positions and hasStableIds returns false, so an id carries no identity across
     * a rebuild.
     */
    @Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
    @Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.nav_child_row, parent, false);
		}
		
		// Child visibility is kept in the group. setChildHidden there does not notify this
		// adapter, so the caller must call notifyDataSetChanged for the list to redraw.
		NavigationItem item = getChildNode(groupPosition, childPosition);
		Drawable icon = item.loadIcon(context);
		String label = item.getLabel();

		if (icon != null)
			icon.setColorFilter(item.active ? this.highlightFilter : null);
		
		TextView labelView = convertView.findViewById(R.id.navItemView);
		
		labelView.setText(label);
		TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(labelView, icon, null, null, null);
		
		// INVISIBLE rather than GONE hides the guide line under the last child while keeping the
		// row's layout.
		convertView.findViewById(R.id.lineGuideExtension).setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
		
		return convertView;
	}
    @Override
	public int getChildrenCount(int groupPosition) {
    	NavigationItem group = getGroupItem(groupPosition);
    	
		return group.getVisibleChildCount();
	}
    @Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}
    @Override
	public int getGroupCount() {
		return this.visibleItems.size();
	}
    @Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
    @Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.nav_group_row, parent, false);
		}
		
		NavigationItem item = getGroupItem(groupPosition);
		Drawable icon = item.loadIcon(context);
		String label = item.getLabel();

		if (icon != null) {
			icon.setColorFilter(item.active ? highlightFilter : null);
		}
		
		TextView labelView = convertView.findViewById(R.id.navItemView);
		TextView header = convertView.findViewById(R.id.navHeaderView);
		
		// A recycled row may have last shown the other type, so both views have their visibility
		// set on every bind.
		if (item.type == NavigationItem.TYPE_HEADER) {
			labelView.setVisibility(View.GONE);
			header.setVisibility(View.VISIBLE);
			
			header.setText(label);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(header, icon, null, null, null);
		} else {
			header.setVisibility(View.GONE);
			labelView.setVisibility(View.VISIBLE);
			
			labelView.setText(label);
			TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(labelView, icon, null, null, null);
		}
		
		
		return convertView;
	}
    @Override
	public boolean hasStableIds() {
		return false;
	}

    @Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
    /**
     * The rebuild comes first so that getGroupCount and getGroupItem already reflect hidden
     * changes when the list queries again.
     */
    @Override
    public void notifyDataSetChanged() {
    	rebuildVisibleItems();
    	super.notifyDataSetChanged();
    }
	
}
