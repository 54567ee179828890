/*
 * Lets a user write a review of one movie and submit it. onCreate reads movieName and movieID from
 * the intent, shows the name in the toolbar and wires the submit button. The button checks that a
 * title and a nonzero star rating are present and that a network is connected. It then copies the
 * inputs into fields, shows a progress dialog and starts onlineBackgroundTask, which posts the
 * form. On status 200 the task thanks the user and closes the screen; any other outcome shows an
 * error toast and keeps the form open.
 */
package com.nordatix.Cine;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

public class ReviewActivity extends AppCompatActivity {

    private static final String TAG = ReviewActivity.class.getSimpleName();
    /**
     * These fields are filled on the main thread just before the task starts and are read by
     * doInBackground, so they must be set before execute() is called.
     */
    int rating = 0;
    String title = "";
    String critica = "";
    String movieName = "";
    String movieID = "";
    private ProgressDialog myProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        movieName = bundle.getString("movieName");
        movieID = bundle.getString("movieID");

        setContentView(R.layout.writereviews_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().
                setSoftInputMode(
                        WindowManager.LayoutParams.
                                SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        tv.setText(movieName);

        final RatingBar score = (RatingBar) findViewById(R.id.ratingBar);
        final EditText titulo = (EditText) findViewById(R.id.title);
        final EditText review = (EditText) findViewById(R.id.review);
        final Button somete = (Button) findViewById(R.id.somete);

        somete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The checks run in order, empty title first and then zero rating, so only one
                // toast shows per tap.
                if (titulo.getText().toString().equals("")) {
                    Toast.makeText(ReviewActivity.this, getString(R.string.review_title), Toast.LENGTH_LONG).show();
                }
                else if (score.getRating() == 0) {
                    Toast.makeText(ReviewActivity.this, getString(R.string.review_score), Toast.LENGTH_LONG).show();
                }
                else {

                    if (isOnline()) {

                        myProgressDialog = ProgressDialog.show(ReviewActivity.this, "", getString(R.string.loading), true);
                        // The star rating is truncated to an int, so 3.5 stars is sent as 3.
                        rating = (int) score.getRating();
                        title = titulo.getText().toString();
                        critica = review.getText().toString();

                        new onlineBackgroundTask().execute();
                    } else {
                        Toast.makeText(ReviewActivity.this, getString(R.string.no_conexion), Toast.LENGTH_LONG).show();
                    }
                }


            }
        });
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private class onlineBackgroundTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Create data variable for sent values to server
            String data = "";
            int status = 0;
            HttpDataHandler request = new HttpDataHandler();
            try {

                // Apostrophes are stripped from the movie name before URL-encoding, while movieID
                // and rating are appended unencoded.
                data = "movieName=" + URLEncoder.encode(movieName.replaceAll("'", ""), "UTF-8");
                data += "&" + "movieID=" + movieID;
                data += "&" + "rating=" + String.valueOf(rating);
                data += "&" + "os=android";
                data += "&" + "title=" + URLEncoder.encode(title, "UTF-8");
                data += "&" + "text=" + URLEncoder.encode(critica, "UTF-8");
                // status stays 0 if any step throws, and onPostExecute treats that like any other
                // non-200 code.
                status = request.sendPost("http://cine.nordatix.com/cine/submitReview.php", data, 8000);
            }
            catch (Exception ex){}

            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {

            // Both branches dismiss the dialog shown in onClick, but only status 200 ends the
            // activity.
            if(status == 200) {
                myProgressDialog.dismiss();
                Toast.makeText(ReviewActivity.this, getString(R.string.review_sometido), Toast.LENGTH_LONG).show();
                ReviewActivity.this.finish();
            }
            else {
                myProgressDialog.dismiss();
                Toast.makeText(ReviewActivity.this, getString(R.string.review_sometido_error), Toast.LENGTH_LONG).show();
            }
        }
    }


}
