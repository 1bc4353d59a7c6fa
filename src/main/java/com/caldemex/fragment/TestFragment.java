/*
 * Shows one image, loaded from the address passed to newInstance, in a square image view.
 * newInstance stores the address in a field rather than in the arguments. setRetainInstance(true)
 * keeps the same instance across configuration changes, so the field is still set when the view is
 * rebuilt.
 */
package com.caldemex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.caldemex.R;
import com.caldemex.utils.SquareImageView;
import com.squareup.picasso.Picasso;

public class TestFragment extends Fragment {
    private RelativeLayout card;
    private TextView title;
    private String mContent = "???";

    public static TestFragment newInstance(String content, Context context) {
        TestFragment fragment = new TestFragment();
        fragment.mContent=content;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.item,container,false);

        SquareImageView imageView = root.findViewById(R.id.imagitem);

        Picasso.get()
                .load(mContent)
                .fit()
                .into(imageView);

        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(getActivity());
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();


        // Glide shows a spinning progress drawable until the image arrives, first displays a
        // version at one-tenth size, and caches both the source and the resized images on disk.
        Glide.with(getActivity())
                .load(mContent)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(circularProgressDrawable)
                .thumbnail(0.1f)
                .into(imageView);

        return root;
    }
}
