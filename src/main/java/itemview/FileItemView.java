/*
 * Row view for one file. findViews binds the name, summary, status and delete views. setupViews
 * wires the delete button to the Presenter, and it uses deleteButton, so it relies on findViews
 * having run first. setStatus maps a status code to a label and decides whether deleting is
 * allowed. Setters return this so a binder can chain them.
 */
package itemview;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;
import app.util.AppContext;

/**
 * One row of the download-folder screen: name, summary, transfer status and a delete button that
 * is enabled once the browser has the file.
 */
public class FileItemView extends ViewComponent {

    private TextView nameView, summaryView, statusView;
    private Button deleteButton;
    private Presenter presenter;

    @Override
    protected void setupViews() {
        // The presenter is read at click time, so it can be set after setup; a tap with no
        // presenter set is ignored.
        deleteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (presenter != null) {
                    presenter.requestDelete();
                }
            }
        });
    }

    @Override
    protected void findViews() {
        nameView = view.findViewById(R.id.tvFileName);
        summaryView = view.findViewById(R.id.tvSummary);
        statusView = view.findViewById(R.id.tvStatus);
        deleteButton = view.findViewById(R.id.btnDelete);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_item_web_file;
    }

    public FileItemView setName(String name) {
        nameView.setText(name);
        return this;
    }

    public FileItemView setSummary(String summary) {
        summaryView.setText(summary);
        return this;
    }

    /**
     * -1 waiting, 2 zipping (text = percent), 3 queued for the browser, 4 downloading, 5
     * downloaded (delete enabled), 6 deleted (text = count).
     */
    public FileItemView setStatus(int status, String text) {
        int res;
        // Any code not listed, including -1 and 1, falls through to the waiting label.
        switch (status) {
            case 2:
                res = R.string.base_in_ziping;
                break;
            case 3:
                res = R.string.web_status_queued;
                break;
            case 4:
                res = R.string.web_status_downloading;
                break;
            case 5:
                res = R.string.base_finished;
                break;
            case 6:
                res = R.string.base_delete_succ;
                break;
            default:
                res = R.string.web_status_waiting;
                break;
        }
        // The extra text is appended straight after the label, so callers pass it already
        // formatted; for example, status 2 with "45%" shows the zipping label followed by 45%.
        statusView.setText(AppContext.getString(res) + text);
        // Only status 5 enables the button; every other status, including 6 after a delete,
        // disables it.
        deleteButton.setEnabled(status == 5);
        return this;
    }

    public FileItemView setPresenter(Presenter presenter) {
        this.presenter = presenter;
        return this;
    }

    public View getItemView() {
        return view;
    }

    public interface Presenter {
        void requestDelete();
    }
}
