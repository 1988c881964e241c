/*
 * A RecyclerView adapter base that turns row clicks and long clicks into listener calls carrying
 * the adapter position, and that supports drag-to-reorder through an ItemTouchHelper. The helper
 * is active only while edit mode is on and the adapter knows its RecyclerView: setEditing and the
 * attach/detach callbacks both feed attachEditHelper and detachEditHelper. A drag starts when a
 * handle view registered with registerEditDragHandle is touched, and each accepted move is
 * reported to the OnItemEditListener before the adapter is notified.
 */
package com.garrotec.podcaster.lib.view.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base adapter for {@link android.support.v7.widget.RecyclerView}. Includes provisions for
 * click and long-click events and extends {@link RecyclerView.Adapter}.
 *
 */
public class BaseRecyclerAdapter extends	RecyclerView.Adapter<BaseRecyclerAdapter.BaseViewHolder> {

	/**
	 * Receives the root view of the clicked row and its adapter position at the moment of the
	 * click.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
	
	/**
	 * The returned value is passed back to the view system, so returning true consumes the long
	 * press.
	 */
	public interface OnItemLongClickListener {
		boolean onItemLongClick(View view, int position);
	}

	/**
	 * Interface to define callbacks for adapter item edits.
	 *
	 */
	public interface OnItemEditListener {
		/**
		 * Called when the the adapter should change the item at original position to match new position.
		 * @param position original position of item being moved.
		 * @param newPosition new position for the item being moved.
		 * @return true if the move is accepted by client. If accepted internal adapter data will be refreshed.
		 */
		boolean onItemMoved(int position, int newPosition);

		/**
		 * Called when the adapter should remove the item.
		 * @param position position of the item to remove.
		 * @param direction Direction of the swipe.
	     *                   Typically directions are ItemTouchHelper#LEFT or ItemTouchHelper#RIGHT.
		 */
		void onItemSwiped(int position, int direction);
	}


	/**
	 * Because this is an inner class, the click handlers read the adapter's current listener
	 * fields at click time, so listeners set after holders exist still take effect.
	 */
	public class BaseViewHolder extends RecyclerView.ViewHolder {
		public View mRootView;
		public BaseViewHolder(View rootView) {
			super(rootView);
			mRootView = rootView;
			
			mRootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if(mClickListener != null) {
						// getAdapterPosition can be RecyclerView.NO_POSITION while an adapter
						// update is pending, and it is passed to the listener unchanged.
						final int position = getAdapterPosition();
						mClickListener.onItemClick(view, position);
					}
				}
			});
			
			mRootView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					boolean result = false;
					if(mLongClickListener != null) {
						final int position = getAdapterPosition();
						result = mLongClickListener.onItemLongClick(view, position);
					}
					return result;
				}
			});
			
			// Uses the theme's selectable background resolved in the adapter constructor, which
			// always runs before any holder is built.
			mRootView.setBackgroundResource(_selectableBackgroundId);
		}

		/**
		 * Called from the touch helper's clearView when a drag ends, restoring the row's
		 * pressed-state background.
		 */
		protected void onDragItemCleared(){
			mRootView.setBackgroundResource(_selectableBackgroundId);
		}
		protected void onDragItemSelected(){
		}

	}

	private int _selectableBackgroundId = 0;
	protected Context mContext;
	private OnItemClickListener mClickListener;
	private OnItemLongClickListener mLongClickListener;
	private OnItemEditListener _editListener;


	/**
	 * Created once in the constructor and never replaced; it is attached to the RecyclerView only
	 * while editing.
	 */
	private ItemTouchHelper _editHandler;
	// keep track of which recylerview we're attached to, if any
	private RecyclerView _attachedRecyclerView;

	public BaseRecyclerAdapter(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("Cannot create adapter with null context.");
		}
		mContext = context;
		
		final TypedValue value = new TypedValue();
		// Resolves the theme's selectableItemBackground to a resource ID; if the theme lacks it,
		// the ID stays 0.
		context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
		_selectableBackgroundId = value.resourceId;

		// Allows vertical drags and left swipes, but swipe and long-press dragging are switched
		// off below, so drags begin only from startDrag.
		_editHandler = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
				ItemTouchHelper.LEFT) {

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
				int srcPosition = source.getAdapterPosition();
				int trgPosition = target.getAdapterPosition();
				boolean result = false;

				if(isEditing() && _editListener != null) {
					result = _editListener.onItemMoved(srcPosition, trgPosition);
					if(result) {
						// The listener is expected to reorder its own data before returning true;
						// the notification then animates the row, e.g. a move from 2 to 3 notifies
						// (2, 3).
						notifyItemMoved(srcPosition, trgPosition);
					}
				}

				return result;
			}

			@Override
			public boolean isLongPressDragEnabled() {
				// manually dragged using drag handle
				return false;
			}

			@Override
			public boolean isItemViewSwipeEnabled() {
				return false;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				if(_editListener != null) {
					int position = viewHolder.getAdapterPosition();

					_editListener.onItemSwiped(position, direction);
				}
			}

			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
				super.onSelectedChanged(viewHolder, actionState);
				if(viewHolder instanceof BaseViewHolder) {
					((BaseViewHolder) viewHolder).onDragItemSelected();
				}
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				super.clearView(recyclerView, viewHolder);
				if(viewHolder instanceof BaseViewHolder) {
					((BaseViewHolder) viewHolder).onDragItemCleared();
				}
			}

			// Clamps the vertical drag so the row stays inside the list. With top 100, height 50,
			// list height 400 and dY 300, the bottom would be 450, so y becomes 400 - 50 - 100 =
			// 250 and the bottom stops at 400; any drag putting the top above 0 draws it with no
			// offset.
			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				float y = dY;
				float top = viewHolder.itemView.getTop() + dY;
				float bottom = top + viewHolder.itemView.getHeight();
				if (top < 0) {
					y = 0;
				}
				else if (bottom > recyclerView.getHeight()) {
					y = recyclerView.getHeight() - viewHolder.itemView.getHeight() - viewHolder.itemView.getTop();
				}
				super.onChildDraw(c, recyclerView, viewHolder, dX, y, actionState, isCurrentlyActive);
			}
		});
	}

	public boolean isEditing() {
		return _editMode;
	}

	public Object getItem(int position) {
		return null;
	}
	
	/**
	 * Uses the position as the stable ID.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
		return null;
	}
	
	public void onBindViewHolder(BaseViewHolder holder, int pos) {
		
	}
	
	public int getItemCount() {
		return 0;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mClickListener = listener;
	}
	
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mLongClickListener = listener;
	}

	public void setOnItemEditListener(OnItemEditListener listener) {
		_editListener = listener;
	}

	/**
	 * A drag starts only if edit mode is on when the touch begins; the listener checks isEditing
	 * on every touch, so it can stay registered across mode changes.
	 */
	public void registerEditDragHandle(final BaseViewHolder holder, View handle) {
		if(holder == null || handle == null) {
			// nothing to do
			return;
		}

		final View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = false;
				if(isEditing()) {
					// Consuming ACTION_DOWN keeps the rest of the gesture on the handle while the
					// helper takes over the drag.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// initiate drag
						if(_editHandler != null) {
							_editHandler.startDrag(holder);
							result = true;
						}
					}
				}
				return result;
			}
		};

		handle.setOnTouchListener(listener);

	}

	public void unregisterDragHandle(BaseViewHolder holder, View handle) {
		if(holder == null || handle == null) {
			// nothing to do
			return;
		}
		// Clears every touch listener on the handle, not only the one set by
		// registerEditDragHandle.
		handle.setOnTouchListener(null);
	}

	// EDIT MODE
	// mode used for UI changes for supporting edit actions (drag/swipe)
	private boolean _editMode = false;

	/**
	 * No-op when the mode is unchanged. Attaching succeeds only once onAttachedToRecyclerView has
	 * stored a RecyclerView; otherwise it happens there later.
	 */
	public void setEditing(boolean editing) {
		if(_editMode != editing) {
			_editMode = editing;

			if(_editMode) {
				attachEditHelper();
			}
			else {
				detachEditHelper();
			}

			// Rebinds every row so subclasses can show or hide edit controls for the new mode.
			notifyDataSetChanged();
		}
	}

	// ATTACH IF EDITING
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Stored before attaching, because attachEditHelper needs the RecyclerView reference.
		_attachedRecyclerView = recyclerView;
		if(isEditing()) {
			attachEditHelper();
		}
	}

	// DETACH EVERYTHING
	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Detaches the helper first, while the RecyclerView reference is still held.
		detachEditHelper();
		_attachedRecyclerView = null;
	}

	private void attachEditHelper() {
		if(_attachedRecyclerView != null && _editHandler != null) {
			_editHandler.attachToRecyclerView(_attachedRecyclerView);
		}
	}

	private void detachEditHelper() {
		if(_editHandler != null) {
			// Passing null makes the helper detach from its current RecyclerView and stop handling
			// touches.
			_editHandler.attachToRecyclerView(null);
		}
	}
}
