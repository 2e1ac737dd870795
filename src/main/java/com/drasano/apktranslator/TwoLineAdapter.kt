/*
 * A generic RecyclerView adapter that shows each item as a title and subtitle in the platform
 * two-line list layout. The lines function turns an item into that pair at bind time. Taps go to
 * onClick, and long presses go to onLongClick when one is given. AppAdapter and ProjectAdapter are
 * thin subclasses that supply only these lambdas.
 */
package com.drasano.apktranslator

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** 两行列表（标题 + 说明）：单击交给 onClick，长按交给 onLongClick（可无）。 */
open class TwoLineAdapter<T>(
    private val onClick: (T) -> Unit,
    private val onLongClick: ((T) -> Unit)?,
    private val lines: (T) -> Pair<String, String>
) : RecyclerView.Adapter<TwoLineAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    private var items: List<T> = emptyList()

    fun update(list: List<T>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Uses the platform layout, so the two rows are found by android.R.id.text1 and text2.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val (title, sub) = lines(item)
        holder.itemView.findViewById<TextView>(android.R.id.text1).text = title
        holder.itemView.findViewById<TextView>(android.R.id.text2).text = sub
        // The listeners are set again on every bind, so a recycled view acts on the item it shows
        // now.
        holder.itemView.setOnClickListener { onClick(item) }
        // The result tells whether the long press was consumed: true only when an onLongClick
        // handler exists.
        holder.itemView.setOnLongClickListener { onLongClick?.invoke(item); onLongClick != null }
    }
}
