/*
 * Shows a chat conversation made of a RecyclerView backed by an adapter created in the
 * constructor, a text field and a send button. setup must be called before any send; it stores the
 * user's name and registers the fragment as a listener on the ChatController, and onDetach
 * unregisters it. Sent messages are added to the list first and then handed to the controller,
 * while received ones arrive through onMessageReceived, which also raises a toast when the
 * fragment isn't visible. A global layout listener changes the list's top margin whenever the
 * visible window shrinks or grows, keeping the newest message in view.
 */
package com.velrarel.libconnect;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velrarel.libconnect.api.ChatController;
import com.velrarel.libconnect.api.ChatMessage;

public class ChatFragment extends Fragment implements View.OnClickListener, ChatController.OnMessageReceivedListener {

    private String mMyUsername;
    private ChatController mChatController;


    private RecyclerView mMessagesView;
    private EditText mMessageTextEdit;
    private ImageButton mSendButton;
    private ChatMessageRecyclerViewAdapter chatMessageRecyclerViewAdapter;

    /**
     * Creating the adapter here rather than in onCreateView means messages added before the view
     * exists are kept and appear once it is inflated.
     */
    public ChatFragment() {
        chatMessageRecyclerViewAdapter = new ChatMessageRecyclerViewAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_chat, container, false);

        mMessagesView = view.findViewById(R.id.messages);
        mMessagesView.setAdapter(chatMessageRecyclerViewAdapter);

        mMessageTextEdit = view.findViewById(R.id.message_text);

        mSendButton = view.findViewById(R.id.send_message);
        mSendButton.setOnClickListener(this);

        mMessageTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning true consumes the send or Enter action; any other action returns false
                // so the field handles it normally.
                if (id == R.id.send || id == EditorInfo.IME_ACTION_SEND || id == EditorInfo.IME_NULL) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        // Push the messages list down by the height hidden by the soft keyboard
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int screenHeight = view.getRootView().getHeight();

                // r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);

                // Part of the root view's height not covered by the visible frame; for example, a
                // root of 2000 with a frame from top 60 to bottom 1200 gives 2000 - 1140 = 860.
                int heightDifference = screenHeight - (r.bottom - r.top);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mMessagesView.getLayoutParams();

                // The layout is changed only when the margin differs, because setLayoutParams
                // starts another layout pass that calls this listener again.
                if (layoutParams.topMargin != heightDifference)
                {
                    layoutParams.topMargin = heightDifference;
                    mMessagesView.setLayoutParams(layoutParams);
                    scrollMessagesToBottom();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A detached fragment has no activity to show messages in.
        if (mChatController != null)
            mChatController.removeListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only one button
        if (v == mSendButton) {
            sendMessage();
        }
    }

    private void sendMessage()
    {
        // Both fields are set only by setup, so a null here means it was never called.
        if (mMyUsername == null || mChatController == null) {
            throw new IllegalStateException("ChatFragment.setup was not called.");
        }

        String messageStr = mMessageTextEdit.getText().toString();
        // Empty text is ignored, but text made only of whitespace is still sent.
        if (messageStr.isEmpty()) {
            return;
        }

        // The message is marked as mine and shown locally before it goes to the controller, and
        // the field is cleared only afterwards.
        ChatMessage message = new ChatMessage(true, mMyUsername, messageStr);
        addMessage(message);
        mChatController.sendMessage(message);

        mMessageTextEdit.setText("");
    }

    /**
     * Must run before the user can send; the listener registered here is removed only in onDetach.
     */
    public void setup(String myUsername, ChatController chatController)
    {
        mMyUsername = myUsername;
        mChatController = chatController;

        mChatController.addListener(this);
    }


    public void addMessage(ChatMessage message)
    {
        chatMessageRecyclerViewAdapter.addMessage(message);
        scrollMessagesToBottom();
    }


    private void scrollMessagesToBottom() {
        //Move to bottom; before the view exists, the adapter keeps the messages for it.
        if (mMessagesView != null)
            mMessagesView.scrollToPosition(chatMessageRecyclerViewAdapter.getItemCount() - 1);
    }

    @Override
    public void onMessageReceived(ChatMessage message) {
        // The toast appears only when the chat is off screen and the fragment still has an
        // activity to inflate from; the message is added to the list in either case.
        if (!isVisible() && getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.chat_message_toast, null);
            final TextView nameText = view.findViewById(R.id.from);
            nameText.setText(message.from);

            final TextView messageText = view.findViewById(R.id.text);
            messageText.setEllipsize(TextUtils.TruncateAt.END);
            messageText.setSingleLine();
            messageText.setText(message.text);

            //show toast
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }

        addMessage(message);

    }
}
