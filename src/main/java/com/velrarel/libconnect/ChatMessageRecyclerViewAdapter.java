/*
 * Keeps chat messages in an in-memory list and binds each one to an inflated message row. It hides
 * the sender name when the same person sent the previous message, and aligns my messages right and
 * others' left.
 */
package com.velrarel.libconnect;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrarel.libconnect.api.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageRecyclerViewAdapter extends RecyclerView.Adapter<ChatMessageRecyclerViewAdapter.ViewHolder>
{
    /**
     * Only addMessage writes to this list, and only by appending, so existing positions never
     * shift.
     */
    private final List<ChatMessage> mMessages = new ArrayList<>();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_chatmessage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        holder.mMessage = mMessages.get(position);

        if (holder.mMessage.samePersonAsPrevious) {
            holder.mFromView.setVisibility(View.GONE);
        } else {
            holder.mFromView.setVisibility(View.VISIBLE);
            holder.mFromView.setText(holder.mMessage.from);
        }

        holder.mTextView.setText(holder.mMessage.text);

        // Align chat messages to Right for me and Left for others.
        holder.mView.setGravity(holder.mMessage.mine ? Gravity.RIGHT : Gravity.LEFT);
    }

    @Override
    public int getItemCount()
    {
        return mMessages.size();
    }


    public void addMessage(ChatMessage message)
    {
        if (mMessages.size() > 0) {
            ChatMessage prevMessage = mMessages.get(mMessages.size() - 1);
            // The incoming message itself is marked, so grouping is fixed when it is inserted; for
            // example, two messages in a row from another user named Ann leave the second without
            // a name row. from must be non-null here.
            if (message.from.equals(prevMessage.from) && message.mine == prevMessage.mine) {
                message.samePersonAsPrevious = true;
            }
        }

        mMessages.add(message);
        // Notifying only the new last position lets RecyclerView animate a single insertion
        // instead of rebinding the whole list.
        notifyItemInserted(mMessages.size() - 1);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final LinearLayout mView;
        public final TextView mFromView;
        public final TextView mTextView;
        public ChatMessage mMessage;

        public ViewHolder(View view)
        {
            super(view);
            // The row layout's root must be a LinearLayout, because both this cast and setGravity
            // during binding rely on it.
            mView = (LinearLayout)view;
            mFromView = view.findViewById(R.id.from);
            mTextView = view.findViewById(R.id.text);
        }
    }
}
