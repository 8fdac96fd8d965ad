package com.synevik.library.screens.filepicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R

/**
 * Rows of the picker screens: one file path each, tapped to select or unselect, at most
 * [maxCount] at a time. [bindItem] fills a row, [onSelectionChanged] gets the selected paths in the
 * order they were picked.
 */
internal class PickerAdapter(
    private val paths: List<String>,
    @LayoutRes private val itemLayout: Int,
    private val maxCount: Int,
    private val bindItem: (View, String) -> Unit,
    private val onSelectionChanged: (List<String>) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val selected = LinkedHashSet<String>()

    override fun getItemCount() = paths.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val path = paths[position]
        bindItem(holder.itemView, path)
        holder.itemView.findViewById<CheckBox>(R.id.picker_check).isChecked = path in selected
        holder.itemView.setOnClickListener {
            if (!selected.remove(path)) {
                // A full selection takes no more until one is unselected.
                if (selected.size >= maxCount) return@setOnClickListener
                selected.add(path)
            }
            notifyItemChanged(holder.adapterPosition)
            onSelectionChanged(selected.toList())
        }
    }
}
