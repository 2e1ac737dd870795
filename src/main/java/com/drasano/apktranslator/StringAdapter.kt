/*
 * Shows one row per string, with name and kind, the original text and an editable translation that
 * reads from and writes into a translations map shared with the caller. Each holder carries one
 * TextWatcher that writes under the key of the row the holder shows at that moment. Binding clears
 * that row while it fills the EditText, so text set in code is never saved as a user edit. update
 * swaps in a new row list and redraws every row.
 */
package com.drasano.apktranslator

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 字符串编辑列表：名称/类型、原文和可编辑的译文。译文直接写进共享的 translations 表
 * （清空即删除该键，重新算作未翻译），每次修改后回调 onEdited。
 */
class StringAdapter(
    private val translations: MutableMap<String, String>,
    private val onEdited: () -> Unit
) : RecyclerView.Adapter<StringAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tvName)
        val tvOriginal: TextView = v.findViewById(R.id.tvOriginal)
        val etTranslation: EditText = v.findViewById(R.id.etTranslation)
        /** The row shown now; null while binding, so setText is not taken for an edit. */
        var row: StringEditorActivity.Row? = null
    }

    /**
     * Replaced as a whole by update and never changed in place; positions index this list.
     */
    private var rows: List<StringEditorActivity.Row> = emptyList()

    fun update(list: List<StringEditorActivity.Row>) {
        rows = list
        // A full refresh rebinds every visible holder, so each EditText is filled again from
        // translations.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val h = Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_string, parent, false))
        // One watcher per holder; it writes under the key of whichever row the holder shows now.
        h.etTranslation.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Called synchronously by setText as well as by typing, which is why binding needs the
            // null-row guard on the next line.
            override fun afterTextChanged(s: Editable?) {
                val key = h.row?.key ?: return
                val text = s?.toString() ?: ""
                // An empty field deletes the key, so the string counts as untranslated again. For
                // example, typing "样本" and then clearing the field leaves no entry at all. Only
                // fully empty text is removed; whitespace-only text is kept as a translation.
                if (text.isEmpty()) translations.remove(key) else translations[key] = text
                onEdited()
            }
        })
        return h
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        // Must come before setText: with the previous row still set, the watcher would store the
        // new row's text under the old row's key.
        holder.row = null
        holder.tvName.text = "${row.name}  ·  ${row.kindName}"
        holder.tvOriginal.text = row.original
        holder.etTranslation.setText(translations[row.key] ?: "")
        holder.row = row
    }
}
