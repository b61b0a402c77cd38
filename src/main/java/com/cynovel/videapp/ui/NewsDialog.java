/*
 * A one-at-a-time news popup that shows a News item's title and description. The isShow flag stops
 * a second show call from overwriting a popup that is already visible. The close button marks the
 * item read through DbManager, tapping the background only hides the popup, and tapping the news
 * body marks it read and opens its details screen.
 */
package com.cynovel.videapp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.ui.activity.DetailsActivity;

import org.parceler.Parcels;

public class NewsDialog extends Dialog {

    private TextView mText;
    private TextView mTitle;
    private View mClose;
    private View mEmptyPlace;
    private View mNews;
    private Boolean isShow = false;
    private News mNewsObject;


    public NewsDialog(Context context) {
        super(context, R.style.dlg_news);
        setContentView(R.layout.dlg_news);
        setCanceledOnTouchOutside(true);

        mText = (TextView) findViewById(R.id.text);
        mTitle = (TextView) findViewById(R.id.title);
        mClose = findViewById(R.id.close);
        mEmptyPlace = findViewById(R.id.background);
        mNews = findViewById(R.id.news);
    }

    public void show(final News news) {
        // Calls made while the popup is visible, or with a null item, are ignored, so the first
        // item shown keeps the screen until the popup is hidden.
        if (!isShow && news != null) {
            isShow = true;
            mNewsObject = news;
            mTitle.setText(news.getTitle());
            mText.setText(news.getDescr());
            // The close button carries the item id so that hide(Integer) records the item as read,
            // while the background passes null and leaves the item unread.
            mClose.setOnClickListener(new Close(news.getIdentifier()));
            mEmptyPlace.setOnClickListener(new Close(null));
            mNews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(news.getIdentifier());

                    Intent intent = new Intent(getContext(), DetailsActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the dialog's context is not
                    // guaranteed to be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // DetailsActivity switches on the FRAGMENT extra, so NEWS_DETAILS with a
                    // wrapped NEWS_OBJ makes it build a NewsDetailFragment with id 0.
                    intent.putExtra(UiConstants.FRAGMENT, UiConstants.NEWS_DETAILS);
                    intent.putExtra(UiConstants.NEWS_OBJ, Parcels.wrap(mNewsObject));
                    getContext().startActivity(intent);
                }
            });
            super.show();
        }
    }

    /**
     * Clears the flag before hiding so that the next show call is accepted, and marks the item
     * read only when an id is given.
     */
    public void hide(Integer _id) {
        isShow = false;
        if (_id != null)
            DbManager.getInstance().readNews(_id);
        super.hide();
    }

    @Override
    public void hide() {
        isShow = false;
        super.hide();
    }

    /**
     * Lets callers set the busy flag directly, for example to block or re-allow show without
     * touching the window.
     */
    public void setShow(Boolean show) {
        isShow = show;
    }

    public Boolean isShow() {
        return isShow;
    }

    /**
     * A click handler that binds one news id, or null, so that the same class can serve both the
     * close button and the background.
     */
    class Close implements View.OnClickListener {

        Integer mNewsId;

        public Close(Integer newsId) {
            mNewsId = newsId;
        }

        @Override
        public void onClick(View v) {
            hide(mNewsId);
        }
    }
}
