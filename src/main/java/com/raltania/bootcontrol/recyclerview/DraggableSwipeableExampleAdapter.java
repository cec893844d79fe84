/*
 * Binds the autorun rows held by an AbstractDataProvider to a RecyclerView and answers the drag
 * and swipe managers of the advrecyclerview library. A drag starts only on a row's handle, and a
 * touch there cannot start a swipe. A right swipe removes the row from the provider, and a left
 * swipe marks it pinned; each then tells the EventListener once its slide animation has ended.
 * Every data change goes to the provider first and is then announced with the matching notify
 * call, so positions and ids always come from the provider.
 */
package com.raltania.bootcontrol.recyclerview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.raltania.bootcontrol.R;

import java.util.List;

/**
 * Rows of the autorun list: drag a row by its handle to move it, swipe it right to remove it,
 * swipe it left to pin it.
 */
public class DraggableSwipeableExampleAdapter
        extends RecyclerView.Adapter<DraggableSwipeableExampleAdapter.MyViewHolder>
        implements DraggableItemAdapter<DraggableSwipeableExampleAdapter.MyViewHolder>,
        SwipeableItemAdapter<DraggableSwipeableExampleAdapter.MyViewHolder> {

    // A pinned row stays slid left by half its width.
    private static final float PINNED_SLIDE_AMOUNT = -0.5f;

    /**
     * Owns the rows; this adapter only reads them and forwards changes, so any other holder of the
     * same provider sees the same order.
     */
    private final AbstractDataProvider mProvider;
    /**
     * May stay null; every call on it checks for null first.
     */
    private EventListener mEventListener;

    /**
     * Reports to the host screen after a removal or pin has finished animating, or when a row is
     * tapped.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        void onItemPinned(int position);

        void onItemViewClicked(View v, boolean pinned);
    }

    /**
     * The swipe manager moves only the container returned below, so the row's root stays in place
     * while its content slides.
     */
    public static class MyViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        final View mContainer;
        final View mDragHandle;
        final ImageView mImage;
        final TextView mTextView;
        final TextView mPackageName;

        MyViewHolder(View v) {
            super(v);
            mContainer = v.findViewById(R.id.swipeContainer);
            mDragHandle = v.findViewById(R.id.drag_handle);
            mImage = v.findViewById(R.id.image);
            mTextView = v.findViewById(R.id.text);
            mPackageName = v.findViewById(R.id.packageName);
        }

        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    /**
     * The provider is used as given, so rows already loaded into it show at once.
     */
    public DraggableSwipeableExampleAdapter(AbstractDataProvider dataProvider) {
        mProvider = dataProvider;
        // the drag and swipe managers require stable ids
        setHasStableIds(true);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * The provider appends, so the new row's position is the last index, count minus one.
     */
    public void onItemAdded(ExampleDataProvider.ConcreteData item) {
        mProvider.addItem(item);
        notifyItemInserted(mProvider.getCount() - 1);
    }

    public List<ExampleDataProvider.ConcreteData> onGetAllItems() {
        return mProvider.getAllItems();
    }

    /**
     * notifyDataSetChanged is used because every position changes at once.
     */
    public void deleteAllItemsFromRecyclerView() {
        mProvider.clear();
        notifyDataSetChanged();
    }

    /**
     * Ids come from the provider's counter, which never reuses an id after a removal, so the
     * stable ids the managers track stay unique.
     */
    @Override
    public long getItemId(int position) {
        return mProvider.getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return mProvider.getItem(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return mProvider.getCount();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_draggable, parent, false));
    }

    /**
     * The click listener captures this bound item, so a tap reports the pinned state the row had
     * when it was bound.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final AbstractDataProvider.Data item = mProvider.getItem(position);

        holder.mImage.setImageDrawable(item.getImage());
        holder.mTextView.setText(item.getText());
        holder.mPackageName.setText(item.getPackageName());
        holder.mContainer.setOnClickListener(v -> {
            if (mEventListener != null)
                mEventListener.onItemViewClicked(holder.itemView, item.isPinned());
        });

        // Caps a left swipe at half the width, the same amount a pinned row rests at.
        holder.setMaxLeftSwipeAmount(PINNED_SLIDE_AMOUNT);
        // Rebinding restores the slide, so a pinned row stays half open after it scrolls away and
        // back, and an unpinned one snaps shut.
        holder.setSwipeItemHorizontalSlideAmount(item.isPinned() ? PINNED_SLIDE_AMOUNT : 0);
    }

    /**
     * The handle's left edge in row coordinates is the container's left plus its current slide
     * plus the handle's left inside the container. For example, with container left 0, translation
     * -540 and handle left 960, the handle starts at 420, and a handle width of 96 accepts x from
     * 420 to 515.
     */
    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // x is relative to the row; the handle sits in the (possibly slid) container
        final int handleLeft = holder.mContainer.getLeft() + (int) holder.mContainer.getTranslationX() + holder.mDragHandle.getLeft();
        return x >= handleLeft && x < handleLeft + holder.mDragHandle.getWidth();
    }

    /**
     * A null range puts no limit on where the row may be dragged.
     */
    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        return null;
    }

    /**
     * Only the data moves here. ExampleDataProvider.moveItem also drops the last removed position,
     * so a later undo puts the row back at the end.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        mProvider.moveItem(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * A touch on the handle cannot start a swipe, so dragging and swiping never compete for the
     * same touch.
     */
    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        return onCheckCanStartDrag(holder, position, x, y)
                ? SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_BOTH_H
                : SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(MyViewHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
    }

    /**
     * The position is captured when the swipe ends, and the returned action runs its steps later.
     */
    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, final int position, int result) {
        switch (result) {
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                return new SwipeResultActionRemoveItem() {
                    @Override
                    protected void onPerformAction() {
                        // The provider keeps the removed row and its position, which
                        // undoLastRemoval uses.
                        mProvider.removeItem(position);
                        notifyItemRemoved(position);
                    }

                    @Override
                    protected void onSlideAnimationEnd() {
                        // The listener runs only after the row has slid out, so an undo offer
                        // appears once the row is gone from view.
                        if (mEventListener != null)
                            mEventListener.onItemRemoved(position);
                    }
                };
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                return new SwipeResultActionMoveToSwipedDirection() {
                    @Override
                    protected void onPerformAction() {
                        // notifyItemChanged rebinds the row, and onBindViewHolder then applies the
                        // pinned slide.
                        mProvider.getItem(position).setPinned(true);
                        notifyItemChanged(position);
                    }

                    @Override
                    protected void onSlideAnimationEnd() {
                        if (mEventListener != null)
                            mEventListener.onItemPinned(position);
                    }
                };
            // Any other result, such as a swipe let go before its threshold, leaves the row and
            // its data unchanged.
            default:
                return new SwipeResultActionDefault();
        }
    }
}
