/*
 * Row for one platform, showing an image, a name, an explanation, a connected or not connected
 * status, and a button labelled with the given url string. Pressing the button, not the row,
 * reports the stored option id to the OnClickItemListener. setChecked stores a new connection flag
 * and rewrites the status text with the same two strings that init uses.
 */
package com.zenrino.marlin.Object.CustomUI;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrino.marlin.R;

public class PlatformItem extends RelativeLayout{
    private int mdrawableID;
    private boolean mConnected;
    private String mLabel;
    private String mExplain;
    private String mUrl;
    private TextView platform_status;
    private TextView platform_explanation;
    private Button platform_bn;
    private int mop_id;
    /**
     * Read at click time, so it can be set or replaced after construction; while it is null the
     * button does nothing.
     */
    private OnClickItemListener listener;

    public PlatformItem(Context context,String label,String Explanation,int drawableID,boolean connected,String url_str,int optionID) {
        super(context);
        mLabel=label;
        mExplain=Explanation;
        mdrawableID=drawableID;
        mConnected=connected;
        mUrl=url_str;
        mop_id=optionID;
        init(context);
    }

    /**
     * This constructor leaves mop_id at its default of 0, which is the id the click listener then
     * reports.
     */
    public PlatformItem(Context context,String label,String Explanation,int drawableID,boolean connected,String url_str) {
        super(context);
        mLabel=label;
        mExplain=Explanation;
        mdrawableID=drawableID;
        mConnected=connected;
        mUrl=url_str;
        init(context);
    }


    private void init(Context context) {
        // Inflating with this view as the parent attaches the layout here. The status view is kept
        // in a field so that setChecked can update it later.
        View rootView=inflate(context,R.layout.platform_item,this);
        ImageView iv_image=(ImageView)rootView.findViewById(R.id.platform_item_image);
        iv_image.setImageDrawable(ContextCompat.getDrawable(getContext(),mdrawableID));
        TextView platform_name=(TextView)rootView.findViewById(R.id.platform_item_name);
        platform_name.setText(mLabel);

        platform_status=(TextView)rootView.findViewById(R.id.platform_item_status);


        if (mConnected) {
            platform_status.setText(getContext().getString(R.string.platform_connected));
        } else {
            platform_status.setText(getContext().getString(R.string.platform_not_connected));
        }

        platform_explanation=(TextView)rootView.findViewById(R.id.platform_item_explanation);
        platform_explanation.setText(mExplain);

        platform_bn=(Button)rootView.findViewById(R.id.platform_item_bn);
        // The button only displays the url string; its click handler reports mop_id and does not
        // use the url.
        platform_bn.setText(mUrl);

        platform_bn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null)
                    listener.onClick(mop_id);
            }
        });
    }

    /**
     * Updates both the stored flag and the visible status text.
     */
    public void setChecked (boolean checked){
        mConnected=checked;
        if (checked) {
            platform_status.setText(getContext().getString(R.string.platform_connected));
        } else {
            platform_status.setText(getContext().getString(R.string.platform_not_connected));
        }
        return;
    }





    public void setOnClickListener(OnClickItemListener listener) {
        if(listener!=null) {
            this.listener = listener;
        }else {
            this.listener = null;
        }
    }
}
