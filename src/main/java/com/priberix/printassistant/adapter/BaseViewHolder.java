/*
 * A RecyclerView holder whose getView looks up a child of the item view by id, giving null when
 * absent.
 */
package com.priberix.printassistant.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表单项Holder基类
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        return itemView.findViewById(id);
    }
}
