/*
 * Binds the shared SoundTrack list to list rows. It bolds the last-tapped row with a speaker icon
 * and lights the ringtone icon on the rows set as ringtone or notification. The final position
 * uses a second layout with nothing bound to it. Taps are handled in MyViewHolder, which updates
 * selectedItem, forwards the tap through the OnListClick given to clickListener, and redraws.
 * clickListener must therefore be called before any row can be tapped.
 */
package com.daldato.rickandmorty.ricksphrases;

import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

class PickleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<SoundTrack> data;
    /**
     * Defaults to 0, so the first row is highlighted before any tap, matching the clip the
     * activity plays at launch.
     */
    private int selectedItem;
    /**
     * -1 marks "none", since no row position is negative; each field holds at most one position.
     */
    private int selectedRingTone = -1;
    private int selectedNotification = -1;
    private OnListClick onListClick;

    PickleAdapter(ArrayList<SoundTrack> dataItem) {
        this.data = dataItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 is a normal clip row and 1 is the trailing "more" row, as chosen by
        // getItemViewType.
        switch (viewType) {
            case 0:
                View viewTrack = inflater.inflate(R.layout.item_sound_track, parent, false);
                holder = new MyViewHolder(viewTrack);
                break;
            case 1:
                View viewMore = inflater.inflate(R.layout.item_sound_more, parent, false);
                holder = new HolderMoreSoon(viewMore);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SoundTrack currentItem = data.get(position);
        if (holder instanceof MyViewHolder) {
            ((MyViewHolder) holder).appCompatTextView.setText(currentItem.getName());
            // The divider line is hidden on the first row only, so rows get separators only
            // between them.
            if (position == 0) {
                ((MyViewHolder) holder).line.setVisibility(View.GONE);
            } else {
                ((MyViewHolder) holder).line.setVisibility(View.VISIBLE);
            }

            // Every bind resets both the icon and the typeface, so recycled views do not keep
            // another row's highlight.
            if (position == selectedItem) {
                ((MyViewHolder) holder).checkImage.setImageResource(R.drawable.speaker);
                ((MyViewHolder) holder).appCompatTextView.setTypeface(null, Typeface.BOLD);
            } else {
                ((MyViewHolder) holder).checkImage.setImageResource(R.drawable.circle);
                ((MyViewHolder) holder).appCompatTextView.setTypeface(null, Typeface.NORMAL);
            }

            // Ringtone and notification use the same lit icon, so both look the same on screen.
            if (position == selectedRingTone || position == selectedNotification) {
                ((MyViewHolder) holder).ringtoneSetImage.setImageResource(R.drawable.ringtoneon);
            } else {
                ((MyViewHolder) holder).ringtoneSetImage.setImageResource(R.drawable.ringtone);
            }

        } else if (holder instanceof HolderMoreSoon) {

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position gets type 1; with 19 items, position 18 uses the "more" layout
        // and positions 0 to 17 use the clip layout.
        if (position == data.size() - 1) return 1;
        else return (position == data.size() - 1) ? super.getItemViewType(position) : 0;
    }

    void clickListener(OnListClick onListClick) {
        this.onListClick = onListClick;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The type My view holder.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatImageView checkImage;
        private View line;
        private AppCompatTextView appCompatTextView;
        private AppCompatImageView ringtoneSetImage;

        MyViewHolder(View itemView) {
            super(itemView);
            this.checkImage = itemView.findViewById(R.id.item_check_image);
            this.line = itemView.findViewById(R.id.item_line_view);
            this.appCompatTextView = itemView.findViewById(R.id.item_text);
            this.ringtoneSetImage = itemView.findViewById(R.id.ringtone_set);
            // Row and icon share this listener, so an icon tap also plays the clip, counts toward
            // the ad and highlights the row before the dialog opens.
            ringtoneSetImage.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            selectedItem = getAdapterPosition();
            onListClick.onClick(v, selectedItem);
            notifyItemChanged(selectedItem);
            // A full redraw is needed so that the previously highlighted row loses its speaker
            // icon and bold text.
            notifyDataSetChanged();

            // Only the ringtone icon's id triggers the extra callback; a tap anywhere else on the
            // row stops after playback.
            switch (v.getId()) {
                case R.id.ringtone_set:
                    onListClick.onRingTone(selectedItem);
                    break;
            }
        }
    }

    /**
     * The type More soon holder.
     */
    public class HolderMoreSoon extends RecyclerView.ViewHolder {
        private View line;
        private AppCompatTextView appCompatTextView;

        HolderMoreSoon(View itemView) {
            super(itemView);
            this.line = itemView.findViewById(R.id.item_line_view);
            this.appCompatTextView = itemView.findViewById(R.id.item_text);
        }
    }

    void setRingTone(int selectedItem, boolean isRingtone) {
        if (isRingtone) {
            selectedRingTone = selectedItem;
        } else {
            selectedNotification = selectedItem;
        }

        // The full redraw also clears the mark from the row that held this kind before.
        notifyItemChanged(selectedItem);
        notifyDataSetChanged();
    }
}
