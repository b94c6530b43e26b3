/*
 * Shows one shop's details from the SHOP extra and lets the user add or remove that shop as a
 * bookmark. onCreate gets the shared BookmarkExplorer, initializes it with this activity and
 * registers a change listener. onStart then fills the views, wires the coupon and web buttons and
 * starts ImageDownloadTask for the large photo. A click on the bookmark label only asks the
 * explorer to add or delete; the star and label change afterwards through bookmarkChangedListener,
 * which checks the explorer again on each event.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShopDetailActivity extends Activity {

    private static final String TAG = "ShopDetailActivity";
    private static final boolean DEBUG = true;

    private static final int MENU_BOOKMARK_LIST = 0;
    private static final int MENU_BOOKMARK = 1;

    private ShopData mShop;
    private BookmarkExplorer bookmarkExplorer;
    /**
     * Bookmark state as of the last displayBookmarkButton call. The click handler asks the
     * explorer again instead of reading this field.
     */
    private boolean mIsBookmarked = false;
    private View mBookmarkBtn;
    private TextView mBookmarkBtnText;
    private ImageView mBookmarkStar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop);

        // Initialization and listener registration run on every onCreate and pass this activity to
        // the explorer's static methods.
        bookmarkExplorer = BookmarkExplorer.getBookmarkExplorer();
        BookmarkExplorer.initialize(this);
        BookmarkExplorer.setOnBookmarkChangedListener(bookmarkChangedListener);

        mBookmarkBtn = findViewById(R.id.bookmark_clickable);
        mBookmarkBtnText = (TextView)findViewById(R.id.bookmark_clickable_text);
        mBookmarkStar = (ImageView)findViewById(R.id.bookmark_star);
    }

    @Override
    public void onStart() {

        super.onStart();

        mShop = (ShopData)getIntent().getSerializableExtra("SHOP");

        // Without a shop there is nothing to show, so the activity finishes before touching any
        // view.
        if (mShop == null) {
            Log.d(TAG, "Shop data is NULL.");
            finish();
        } else {
            TextView nameView = (TextView)findViewById(R.id.shop_name_detail);
            TextView genreNameView = (TextView)findViewById(R.id.genre_name_detail);
            TextView genreDescriptionView = (TextView)findViewById(R.id.genre_description);
            TextView captionView = (TextView)findViewById(R.id.shop_caption);
            TextView accessView = (TextView)findViewById(R.id.shop_access);
            TextView addressView = (TextView)findViewById(R.id.shop_address);
            TextView shopHoursView = (TextView)findViewById(R.id.shop_hours);
            TextView shopHolidayView = (TextView)findViewById(R.id.shop_holiday);
            Button couponBtn = (Button)findViewById(R.id.coupon);
            Button webBtn = (Button)findViewById(R.id.web);

            nameView.setText(mShop.name);
            genreNameView.setText(mShop.genreName);
            genreDescriptionView.setText(mShop.genreDescription);
            // The caption is hidden when the description is null or empty; the other fields are
            // set directly.
            setVisibleTextView(captionView, mShop.description);
            accessView.setText(mShop.access);
            addressView.setText(mShop.address);
            shopHoursView.setText(mShop.shopHours);
            shopHolidayView.setText(mShop.shopHoliday);

            displayBookmarkButton();

            couponBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ShopDetailActivity.this, WebViewActivity.class);
                    intent.putExtra("URL", mShop.couponUriSmartphone);
                    startActivity(intent);
                }
            });

            // setClickable must run after setOnClickListener, because setting a listener makes the
            // view clickable. In this order, a shop without a mobile coupon keeps a button that
            // cannot be clicked.
            if (mShop.hasMobileCoupon) {
                couponBtn.setClickable(true);
                couponBtn.setText("クーポンを見る");
                couponBtn.setTextColor(Color.parseColor("#993333"));
            } else {
                couponBtn.setClickable(false);
                couponBtn.setText("クーポンなし");
                couponBtn.setTextColor(Color.parseColor("#666666") );
            }

            webBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shop page goes to whichever app handles ACTION_VIEW for the URI, not to
                    // the in-app WebViewActivity used for coupons.
                    Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(mShop.uri));
                    startActivity(intent);
                }
            });

            // Only the PC large photo is downloaded. When it is null, the image view keeps its
            // layout default.
            if (mShop.photoPcLarge != null) {
                LogUtil.i("TEST", "photoPcLarge exists.");
                // Download photo in the background.
                ImageDownloadTask imgTask = new ImageDownloadTask(ShopDetailActivity.this);
                imgTask.execute(mShop.photoPcLarge);
            } else {
                LogUtil.w("TEST", "photoMobileLarge null.");
            }
        }
    }

    private void displayBookmarkButton() {

        mIsBookmarked = bookmarkExplorer.hasBookmarkAlready(mShop); 

        if (mIsBookmarked) {
            mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_on);
            mBookmarkBtnText.setText(getText(R.string.menu_delete_a_bookmark));
        } else {
            mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_off);
            mBookmarkBtnText.setText(getText(R.string.menu_add_to_bookmarks));
        }

        // The toggle listener is attached to the label text view, not to mBookmarkBtn.
        mBookmarkBtnText.setOnClickListener(bookmarkButtonListener);
    }

    /**
     * Updates the star and label when the explorer reports a change. Each callback checks this
     * shop again, so a change that does not affect it leaves the views as they are.
     */
    private BookmarkExplorer.OnBookmarkChangedListener bookmarkChangedListener = new BookmarkExplorer.OnBookmarkChangedListener() {

        @Override
        public void onBookmarkAdded() {
            
            // エクスプローラーを取得して再度チェックする
            if (bookmarkExplorer.hasBookmarkAlready(mShop)) {
                mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_on);
                mBookmarkBtnText.setText(getText(R.string.menu_delete_a_bookmark));
            }
        }

        @Override
        public void onBookmarkDeleted() {
            
            // エクスプローラーを取得して再度チェックする
            if (!bookmarkExplorer.hasBookmarkAlready(mShop)) {
                mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_off);
                mBookmarkBtnText.setText(getText(R.string.menu_add_to_bookmarks));
            }
        }
    };

    /**
     * Chooses between add and delete from the explorer's current answer, not from mIsBookmarked. A
     * delete counts as successful only when deleteBookmark returns 1, and the add result is not
     * checked. No view is updated here.
     */
    private View.OnClickListener bookmarkButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            
            // ブックマークの追加・削除
            if (bookmarkExplorer.hasBookmarkAlready(mShop)) { // 追加済→削除
                
                if (bookmarkExplorer.deleteBookmark(mShop) == 1) {
                    Log.d(TAG, mShop.name + " was deleted from bookmarks.");
                } else {
                    Log.d(TAG, "Failed to delete bookmark: " + mShop.name);
                }   
            } else { // 未追加→追加

                bookmarkExplorer.addBookmark(mShop);
            }
        }
    };

    /**
     * Downloads the bytes at the given URL with a GET request and decodes them into a Bitmap in
     * the background. The target ImageView is looked up in the constructor, which is called from
     * onStart on the UI thread.
     */
    private class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {

        private Activity activity;
        private ImageView imageView;

        public ImageDownloadTask(Activity activity) {
            this.activity = activity;
            imageView = (ImageView)activity.findViewById(R.id.shop_image);
        }

        @Override
        public Bitmap doInBackground(String... url) {

            HttpURLConnection con = null;
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            byte[] readBytes = new byte[1024];
            byte[] imageBuffer = null;

            try {
                URL imageUrl = new URL(url[0]);

                // 接続.
                con = (HttpURLConnection)imageUrl.openConnection();
                con.setRequestMethod("GET");
                con.connect();

                // 画像の読み込み
                is = con.getInputStream();
                baos = new ByteArrayOutputStream();

                // Copies the stream in 1024-byte chunks until read returns -1 at the end of the
                // stream; a return of 0 also stops the loop.
                while (true) {

                    int readBytesLength = is.read(readBytes);

                    if (readBytesLength <= 0) {
                        break;
                    }

                    baos.write(readBytes, 0, readBytesLength);
                }
                imageBuffer = baos.toByteArray();
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // 解放処理
                try {
                    // Cleanup runs whether or not the download succeeded, and each resource is
                    // released only if it was opened.
                    if (con != null) {
                        con.disconnect();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Download failed
            if (imageBuffer == null) {
                return null;
            }

            // decodeByteArray returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
        }

        @Override
        public void onPostExecute(Bitmap bm) {
            // A null bitmap clears the shop image.
            imageView.setImageBitmap(bm);
        }
    }

    /**
     * Hides the view with GONE, so it takes no space, when the text is null or an empty string;
     * otherwise sets the text and makes the view visible. A null view is ignored.
     */
    private void setVisibleTextView(TextView view, CharSequence text) {

        if (view != null) {

            if (text == null || text.equals("")) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
