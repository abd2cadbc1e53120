/*
 * Provides a text box with a send button for clipboard text. findViews looks up the views and sets
 * the localized helper text and hint, then re-applies both whenever the language changes, and
 * setupViews wires the button. The button stays disabled until the field holds at least one
 * character. A click goes to the registered SendListener, which reads the text through getText.
 */
package ui.ftp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;
import app.locale.BaseAction;
import app.util.AppContext;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ClipboardInputPage extends ViewComponent {

    private Button sendButton;
    private TextInputEditText inputField;
    private TextInputLayout inputLayout;
    private SendListener sendListener;

    @Override
    protected void setupViews() {

        // setupViews uses sendButton and inputField, so findViews must have run first.
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (sendListener != null) {
                    sendListener.onSend();
                }
            }
        });
        // Starts disabled so an empty field cannot be sent; afterTextChanged then enables it for
        // any non-empty text, including text made only of spaces.
        sendButton.setEnabled(false);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.length() > 0);
            }
        });
    }

    @Override
    protected void findViews() {
        inputField = view.findViewById(R.id.edit);
        sendButton = view.findViewById(R.id.btnSend);
        inputLayout = view.findViewById(R.id.editRoot);

        inputLayout.setHelperText(AppContext.getString(R.string.base_send_2_web_clipboard));
        inputLayout.setHint(AppContext.getString(R.string.base_input_please));

        // The strings are looked up again on each language change because the texts set above are
        // fixed at the moment they were set.
        context.addLanguageListener(new BaseAction(context) {

            @Override
            public void perform() {
                inputLayout.setHelperText(AppContext.getString(R.string.base_send_2_web_clipboard));
                inputLayout.setHint(AppContext.getString(R.string.base_input_please));
            }
        });
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning true consumes every editor action, so pressing the keyboard's action
                // key neither sends nor moves focus.
                return true;
            }
        });

    }

    public String getText() {
        return inputField.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_ftp_clipboard_input;
    }

    public ClipboardInputPage setSendListener(SendListener sendListener) {
        this.sendListener = sendListener;
        return this;
    }

    public interface SendListener {
        void onSend();
    }
}
