/*
 * Status row that RefreshListPage uses by default. Its listener calls showProgress while a page
 * loads and showMessage once no more pages remain, switching between the content block and the
 * message text.
 */
package app.list;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

/**
 * 正在加载过程
 */
public class LoadingView extends ViewComponent {

    ProgressBar progressBar;
    LinearLayout content;
    TextView messageText;

    @Override
    protected void setupViews() {

    }

    @Override
    public void onFinished() {
        super.onFinished();
        // On finish, drops the inflated view as well as the context that the base class clears.
        this.context = null;
        this.view = null;
    }

    @Override
    protected void findViews() {
        progressBar = view.findViewById(ViewIds.progressBar);
        content = view.findViewById(ViewIds.content);
        messageText = view.findViewById(ViewIds.messageText);
    }

    @Override
    public int getLayoutId() {
        return LayoutIds.loadingItem;
    }

    public void showProgress() {
        // Progress and message are exclusive: whenever one is shown, the other is GONE.
        if (this.content != null) {
            this.content.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.GONE);
        }
    }

    public void showMessage() {
        if (this.content != null) {
            this.content.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
        }
    }
}
