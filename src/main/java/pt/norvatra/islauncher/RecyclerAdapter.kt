/*
 * Adapts a list of AppInfo to a RecyclerView. Each app's icon and label are shown in a grd_item
 * cell, and taps are reported to an optional listener with the tapped view and its position. The
 * whole list can be replaced through update.
 */
package pt.norvatra.islauncher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class RecyclerAdapter(
    private var apps: List<AppInfo>,
    private val clickListener: ItemClickListener?
) : RecyclerView.Adapter<RecyclerAdapter.Holder>() {

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.img_icon)
        val labelView: TextView = view.findViewById(R.id.txt_label)

        init {
            // The padding is the value 2 passed through toPx and rounded to an int, applied
            // equally to all four sides.
            val padding = 2.toPx.roundToInt()
            view.setPadding(padding, padding, padding, padding)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.grd_item, parent, false))
    }

    override fun getItemCount(): Int = apps.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = getItem(position)
        holder.imageView.setImageDrawable(app.icon)
        holder.labelView.text = app.label
        // The position is captured when the row is bound. With a null listener, taps do nothing.
        holder.itemView.setOnClickListener { clickListener?.onItemClick(it, position) }
    }

    fun getItem(position: Int): AppInfo = apps[position]

    fun update(items: List<AppInfo>) {
        apps = items
        // Replaces the list reference and rebinds every row, since no per-item changes are
        // computed.
        notifyDataSetChanged()
    }
}
