/*
 * A themed popup menu for a diary or message fragment, offering translate, copy, edit and delete.
 * onCreate shows or hides rows according to the type passed in. Each click is forwarded to the
 * owning fragment through MyDialogOnclickInterface.
 */
package com.ixroria.xuexue.view;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.fragment.diary.DiaryCreateFragment;
import com.ixroria.xuexue.fragment.diary.DiaryDetailFragment;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;

public class MyDialog extends Dialog implements View.OnClickListener {

    private int type = 0;
    private Fragment context;
    /**
     * The type values the constructor accepts; any other value keeps the layout's default
     * background and row visibility.
     */
    static final int DIARY_CREATE = 1;
    static final int MY_DIARY = 2;
    static final int USER_DIARY = 3;

    private TextView translate;
    private TextView copy;
    private TextView delete;
    private LinearLayout edit_ly;
    private LinearLayout menu_ly;
    private LinearLayout delete_ly;
    private MyDialogOnclickInterface dialogOnclickInterface;


    public MyDialog(Fragment context, int theme, int type) {
        super(context.getActivity(), theme);
        this.context = context;
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views below are looked up only after setContentView, which must come first or
        // findViewById returns null.
        this.setContentView(R.layout.my_layout_dialog);

        menu_ly = (LinearLayout) this.findViewById(R.id.menu_ly);
        edit_ly = (LinearLayout) this.findViewById(R.id.edit_ly);
        delete_ly = (LinearLayout) this.findViewById(R.id.delete_ly);
        translate = (TextView) this.findViewById(R.id.translate);
        copy = (TextView) this.findViewById(R.id.copy);
        delete = (TextView) this.findViewById(R.id.delete);

        translate.setOnClickListener(this);
        copy.setOnClickListener(this);
        // Delete and edit listen on their whole rows, while translate and copy listen on their
        // text views, matching the ids that onClick switches on.
        delete_ly.setOnClickListener(this);
        edit_ly.setOnClickListener(this);

        if (type == DIARY_CREATE) {
            menu_ly.setBackgroundResource(R.drawable.menu_bg);
        }

        if (type == MY_DIARY) {
            menu_ly.setBackgroundResource(R.drawable.menu_bg);
            // Only MY_DIARY shows the edit row; USER_DIARY hides the delete row instead.
            edit_ly.setVisibility(View.VISIBLE);
        }

        if (type == USER_DIARY) {
            menu_ly.setBackgroundResource(R.drawable.menu_bg);
            delete_ly.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The owner is resolved on every click. These assignments compile only because each of the
        // three fragment classes implements MyDialogOnclickInterface.
        if (context instanceof SendMessageFragment) {
            dialogOnclickInterface = (SendMessageFragment) context;
        } else if (context instanceof DiaryCreateFragment) {
            dialogOnclickInterface = (DiaryCreateFragment) context;
        } else if (context instanceof DiaryDetailFragment) {
            dialogOnclickInterface = (DiaryDetailFragment) context;
        }
        switch (view.getId()) {
            case R.id.translate:
                dialogOnclickInterface.translateOnclick();
                break;
            case R.id.edit_ly:
                dialogOnclickInterface.editOnclick();
                break;
            case R.id.copy:
                dialogOnclickInterface.copyOnclick();
                break;
            case R.id.delete_ly:
                dialogOnclickInterface.deleteOnclick();
                break;
        }

    }

    /**
     * The callbacks the owning fragment implements, one for each menu row.
     */
    public interface MyDialogOnclickInterface {

        public void translateOnclick();

        public void editOnclick();

        public void copyOnclick();

        public void deleteOnclick();
    }
}
