/*
 * Adds a shared collection to local storage by its share id, either one passed to the constructor
 * or one the user types. A given id is sent to the web service as soon as onCreate runs; otherwise
 * the dialog waits in INPUT_SHARE_ID for a 16-character id. While a request is pending the dialog
 * is in ADD_COLLECTION, shows the running animation and cannot be cancelled. The listener
 * callbacks re-enable cancelling and save the collection on success. After showing a message they
 * close the dialog or return to input 2 seconds later.
 */
package com.obtevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.storage.Storage;
import com.obnolor.webservice.WebService;

public class AddCollectionDialog extends AlertDialog implements WebService.add_collection_listener, WebService.get_collection_listener
{
    private enum STATE
    {
        INPUT_SHARE_ID,
        ADD_COLLECTION;
    }

    /**
     * Read by show_view, including the one posted by delay_show_view, so a delayed redraw uses
     * whatever value is held 2 s later, not the value at posting time.
     */
    private STATE m_state;

    private Activity m_parent;
    /**
     * Sent to the web service and saved as the new collection's id; onCreate turns null into an
     * empty string, and the connect button overwrites it with the typed text, even when that text
     * is then rejected.
     */
    private String   m_Share_id;

    private ImageView       m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView        m_textview_prompt;
    private TextView        m_textview_error;
    private LinearLayout    m_layout_connect_camera;
    private EditText        m_edittext_id;
    private Button          m_button_connect_camera;

    /**
     * The prompt is not hidden here, so show_error and show_view only have to change its text;
     * everything else starts hidden and each state re-shows its own views.
     */
    private void hide_all()
    {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_error.setVisibility(View.GONE);
        m_layout_connect_camera.setVisibility(View.GONE);
        m_edittext_id.setVisibility(View.GONE);
    }

    /**
     * Takes a string resource id, not an error code, and is used for the success message as well
     * as failures.
     */
    private void show_error(int err)
    {
        hide_all();
        m_textview_prompt.setText(err);
    }

    private void show_view()
    {
        hide_all();
        switch (m_state)
        {
            case ADD_COLLECTION:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.adding_collection_camera);
                break;

            case INPUT_SHARE_ID:
                m_textview_prompt.setText(R.string.share_id_input_tips);
                m_layout_connect_camera.setVisibility(View.VISIBLE);
                m_edittext_id.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Closes the dialog 2 seconds after the call so the message just shown can be read; the
     * no-argument Handler posts to the calling thread's Looper.
     */
    private void delay_dismiss()
    {
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dismiss();
                }
                catch (Exception e)
                {
                    // the dialog's window may already be gone
                }
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(runner, SystemClock.uptimeMillis() + 2000);
    }

    private void delay_show_view()
    {
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                show_view();
            }
        };

        Handler handler = new Handler();
        handler.postAtTime(runner, SystemClock.uptimeMillis() + 2000);
    }

    /**
     * Set to false while a request is pending so back or an outside touch cannot close the dialog
     * before its callback arrives; both callbacks set it back to true first.
     */
    private void cancelable(boolean c)
    {
        setCancelable(c);
        setCanceledOnTouchOutside(c);
    }

    public AddCollectionDialog(Activity parent, String share_id)
    {
        super(parent);
        m_Share_id = share_id;
        m_parent = parent;

        setTitle("");
        setView((((LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.add_collection_dialog, null, false)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_imageview_running = (ImageView) findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();
        m_animation_running.start();

        m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
        m_edittext_id = (EditText) findViewById(R.id.edittext_id);
        m_textview_error = (TextView) findViewById(R.id.textview_error);
        m_layout_connect_camera = (LinearLayout) findViewById(R.id.layout_connect_camera);

        m_button_connect_camera = (Button) findViewById(R.id.button_connect_camera);
        m_button_connect_camera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Example: a 15-character entry shows error_share_id, and 2 s later show_view
                // restores the input screen with the text still in the field.
                m_Share_id = m_edittext_id.getText().toString();
                // a share id is always 16 characters long
                if (m_Share_id.length() != 16)
                {
                    show_error(R.string.error_share_id);
                    delay_show_view();
                } else
                {
                    add_collection_to_svr();
                }
            }
        });

        // Without an id the user must type one; with an id the field is filled so a retry can
        // reuse it, and the request starts at once.
        if (m_Share_id == null)
        {
            m_Share_id = "";
            m_state = STATE.INPUT_SHARE_ID;
            show_view();
        } else
        {
            m_edittext_id.setText(m_Share_id);
            add_collection_to_svr();
        }
    }

    private void add_collection_to_svr()
    {
        WebService.ERROR err;

        // In offline mode the return value of get_collection is not checked, so the dialog always
        // enters the pending state and learns the outcome only from on_get_collection_result.
        if (ObnoLorApplication.g_offline_mode)
        {
            WebService.get_collection(m_Share_id, this);
            err = WebService.ERROR.NO_ERROR;
        } else
        {
            err = WebService.add_collection(m_Share_id, this);
        }

        if (err == WebService.ERROR.NO_ERROR)
        {
            cancelable(false);
            m_state = STATE.ADD_COLLECTION;
            show_view();
        } else
        {
            show_error(R.string.add_collection_camera_failed);
            m_state = STATE.INPUT_SHARE_ID;
            delay_show_view();
        }
    }

    /**
     * On success it stores a COLLECTION_INFO holding the share id, the returned name as alias and
     * the cover URL, then closes after 2 s. An invalid or already-present id also closes after its
     * message, while any other error returns to input for another try.
     */
    @Override
    public void on_add_collection_result(WebService.ERROR err, String name, String cover_url)
    {
        cancelable(true);

        if (err == WebService.ERROR.NO_ERROR)
        {
            Storage.COLLECTION_INFO collection = new Storage.COLLECTION_INFO();
            collection.collection_id = m_Share_id;
            collection.alias = name;
            collection.cover_url = cover_url;
            Storage.add_collection(collection);
            show_error(R.string.add_collection_camera_success);
            delay_dismiss();
        }
        else if (err == WebService.ERROR.INVALID_SHARE_ID)
        {
            show_error(R.string.invalid_collection);
            delay_dismiss();
        }
        else if (err == WebService.ERROR.SHARE_ID_EXISTS)
        {
            show_error(R.string.collection_exists);
            delay_dismiss();
        }
        else
        {
            show_error(R.string.add_collection_camera_failed);
            m_state = STATE.INPUT_SHARE_ID;
            delay_show_view();
        }
    }

    /**
     * Stores the collection the same way on success, but an invalid id goes back to input instead
     * of closing, and there is no separate already-exists case.
     */
    @Override
    public void on_get_collection_result(WebService.ERROR err, String name, String cover_url)
    {
        cancelable(true);

        if (err == WebService.ERROR.NO_ERROR)
        {
            Storage.COLLECTION_INFO collection = new Storage.COLLECTION_INFO();
            collection.collection_id = m_Share_id;
            collection.alias = name;
            collection.cover_url = cover_url;
            Storage.add_collection(collection);
            show_error(R.string.add_collection_camera_success);
            delay_dismiss();
        }
        else if (err == WebService.ERROR.INVALID_SHARE_ID)
        {
            show_error(R.string.invalid_collection);
            m_state = STATE.INPUT_SHARE_ID;
            delay_show_view();
        }
        else
        {
            show_error(R.string.add_collection_camera_failed);
            m_state = STATE.INPUT_SHARE_ID;
            delay_show_view();
        }
    }
}
