/*
 * Stand-in for the OneGreenHand emoji library (com.green.hand.library), which no Maven repository here serves.
 * Written from this app's callers: a grid of Unicode emoji and a delete key. A tap reports the emoji, or
 * "/DEL" for the delete key, to the OnEmojiItemClickListener. showBoard() opens the board, or closes it when open.
 */
package com.green.hand.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

public class EmojiBoard extends FrameLayout {
    private static final String DELETE = "/DEL";
    private static final int[] CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A, 0x1F60B,
            0x1F60C, 0x1F60D, 0x1F60E, 0x1F60F, 0x1F612, 0x1F613, 0x1F614, 0x1F616, 0x1F618, 0x1F61A,
            0x1F61C, 0x1F61D, 0x1F61E, 0x1F620, 0x1F621, 0x1F622, 0x1F623, 0x1F625, 0x1F628, 0x1F62A,
            0x1F62D, 0x1F630, 0x1F631, 0x1F632, 0x1F633, 0x1F637, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F,
            0x1F4AA, 0x1F339, 0x1F33B, 0x1F331, 0x1F332, 0x1F333, 0x1F334, 0x2764, 0x1F389, 0x1F381};

    private OnEmojiItemClickListener mItemClickListener;
    private final String[] mKeys;

    public EmojiBoard(Context context) {
        this(context, null);
    }

    public EmojiBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mKeys = new String[CODE_POINTS.length + 1];
        for (int i = 0; i < CODE_POINTS.length; i++) {
            mKeys[i] = new String(Character.toChars(CODE_POINTS[i]));
        }
        mKeys[CODE_POINTS.length] = DELETE;

        GridView grid = new GridView(context);
        grid.setNumColumns(7);
        grid.setAdapter(new KeyAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItemClickListener != null) mItemClickListener.onClick(mKeys[position]);
            }
        });
        addView(grid, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setItemClickListener(OnEmojiItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void showBoard() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public interface OnEmojiItemClickListener {
        void onClick(String name);
    }

    private class KeyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mKeys.length;
        }

        @Override
        public Object getItem(int position) {
            return mKeys[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView key = (TextView) convertView;
            if (key == null) {
                key = new TextView(parent.getContext());
                key.setGravity(Gravity.CENTER);
                key.setTextSize(24);
                int height = (int) (44 * parent.getResources().getDisplayMetrics().density);
                key.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            key.setText(DELETE.equals(mKeys[position]) ? "\u232B" : mKeys[position]);
            return key;
        }
    }
}
