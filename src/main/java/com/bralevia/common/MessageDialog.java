package com.bralevia.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bralevia.slam.book.R;

/**
 * Values passed to the setters are kept in fields, so they can be called before the views exist.
 * onCreate then applies them once the layout is inflated.
 */
public class MessageDialog extends Dialog {
    private TextView mMessageView;
    private Button mButtonView;
    private String mMessage;
    private String mButton;
    private int mMessageResource = 0;
    private int mButtonResource = 0;
    private int mButtonVisibility = View.VISIBLE;
    private Typeface mTypeface;
    private onButtonClickListener mButtonListener;

    /**
     * Message dialog constructor.
     * @param context
     */
    public MessageDialog(Context context) {
        // This constructor does not call show(), so the caller must show the dialog.
        super(context);
    }

    /**
     * Message dialog constructor.
     * @param context
     * @param Message
     * @param tf
     * @param listener
     */
    public MessageDialog(Context context, String Message, Typeface tf, onButtonClickListener listener) {
        super(context);
        setMessage(Message);
        // The dialog cannot be cancelled by back or an outside touch. Only the button closes it,
        // so hiding the button leaves no way for the user to close it.
        setCancelable(false);
        if (tf != null) {
            setTypeface(tf);
        }
        if (listener != null) {
            setOnButtonClickListener(listener);
        }
        // show() runs onCreate, which applies the message and typeface stored above.
        show();
    }

    /**
     * Message dialog constructor.
     * @param context
     * @param messageId
     * @param tf
     * @param listener
     */
    public MessageDialog(Context context, int messageId, Typeface tf, onButtonClickListener listener) {
        super(context);
        setMessage(messageId);
        setCancelable(false);
        if (tf != null) {
            setTypeface(tf);
        }
        if (listener != null) {
            setOnButtonClickListener(listener);
        }
        show();
    }

    public MessageDialog(Context context, String Message) {
        this(context, Message, null, null);
    }

    public MessageDialog(Context context, int messageId) {
        this(context, messageId, null, null);
    }

    public MessageDialog(Context context, String Message, Typeface tf) {
        this(context, Message, tf, null);
    }

    public MessageDialog(Context context, int messageId, Typeface tf) {
        this(context, messageId, tf, null);
    }

    public MessageDialog(Context context, String Message, onButtonClickListener listener) {
        this(context, Message, null, listener);
    }

    public MessageDialog(Context context, int messageId, onButtonClickListener listener) {
        this(context, messageId, null, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this has to come before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Only the layout's own background is drawn.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.layout_dialog_message);

        // The layout must provide a TextView with android.R.id.message and a Button with
        // android.R.id.button1. Otherwise the casts or the listener call below fail.
        mMessageView = (TextView) findViewById(android.R.id.message);
        mButtonView = (Button) findViewById(android.R.id.button1);

        mButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, then the optional listener is called.
                dismiss();
                if (mButtonListener != null) {
                    mButtonListener.onClick();
                }
            }
        });

        // A resource id is positive once set, and it takes precedence over a message string.
        if (mMessageResource > 0) {
            setMessage(mMessageResource);
        }
        else if (mMessage != null) {
            setMessage(mMessage);
        }
        if (mButtonResource > 0) {
            setButton(mButtonResource);
        }
        else if (mButton != null) {
            setButton(mButton);
        }
        // Visibility is applied only when it differs from the layout default.
        if (mButtonVisibility != View.VISIBLE) {
            setButtonVisibility(mButtonVisibility);
        }
        if (mTypeface != null) {
            setTypeface(mTypeface);
        }
    }

    /**
     * Set message to the dialog.
     * @param String Message
     * @return MessageDialog
     */
    public MessageDialog setMessage(String message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
        return this;
    }

    /**
     * Set message to the dialog.
     * @param int resId
     * @return MessageDialog
     */
    public MessageDialog setMessage(int resId) {
        mMessageResource = resId;
        if (mMessageView != null) {
            mMessageView.setText(resId);
        }
        return this;
    }

    /**
     * Set typeface for button and message.
     * @param tf
     * @return MessageDialog
     */
    public MessageDialog setTypeface(Typeface tf) {
        mTypeface = tf;
        if (mMessageView != null) {
            mMessageView.setTypeface(tf);
        }
        if (mButtonView != null) {
            // The button text is always drawn bold in the given typeface.
            mButtonView.setTypeface(tf, Typeface.BOLD);
        }
        return this;
    }

    /**
     * Set button visibility.
     * @param visibility
     * @return MessageDialog
     */
    public MessageDialog setButtonVisibility(int visibility) {
        mButtonVisibility = visibility;
        if (mButtonView != null) {
            mButtonView.setVisibility(visibility);
        }
        return this;
    }

    /**
     * Set title to the button
     * @param String message
     */
    public void setButton(String message) {
        mButton = message;
        if (mButtonView != null) {
            mButtonView.setText(message);
        }
    }

    /**
     * Set title to the button
     * @param int resId
     */
    public void setButton(int resId) {
        mButtonResource = resId;
        if (mButtonView != null) {
            mButtonView.setText(resId);
        }
    }

    /**
     * Set title to the button and set button listener
     * @param String message
     * @param onButtonClickListener listener
     */
    public void setButton(String message, onButtonClickListener listener) {
        mButton = message;
        if (mButtonView != null) {
            mButtonView.setText(message);
        }
        // This replaces any earlier listener, including with null.
        mButtonListener = listener;
    }

    /**
     * Set title to the button and set button listener
     * @param int resId
     * @param onButtonClickListener listener
     */
    public void setButton(int resId, onButtonClickListener listener) {
        mButtonResource = resId;
        if (mButtonView != null) {
            mButtonView.setText(resId);
        }
        mButtonListener = listener;
    }

    /**
     * Set OnButtonClickListener to the button
     * @param onButtonClickListener listener
     * @return MessageDialog
     */
    public MessageDialog setOnButtonClickListener(onButtonClickListener listener) {
        mButtonListener = listener;
        return this;
    }

    /**
     * Set OnButtonClickListener to the button with text
     * @param onButtonClickListener listener
     * @param String mButtonName
     * @return MessageDialog
     */
    public MessageDialog setOnButtonClickListener(String mButtonName, onButtonClickListener listener) {
        // The name is stored, so onCreate applies it when the button view does not exist yet.
        mButton = mButtonName;
        mButtonListener = listener;
        if (mButtonView != null) {
            mButtonView.setText(mButtonName);
        }
        return this;
    }

    public interface onButtonClickListener {
        public void onClick();
    }
}
