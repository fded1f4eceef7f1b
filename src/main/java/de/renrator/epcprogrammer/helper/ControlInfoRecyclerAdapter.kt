package de.renrator.epcprogrammer.helper

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.renrator.epcprogrammer.R

/**
 * Shows one recycleritem_control_info row per control info entry and edits the entries in place:
 * the tag size from the sizes the encoding can be written with, and the filter value 0 to 7.
 */
class ControlInfoRecyclerAdapter(
    private val controlInfoList: ArrayList<ControlInfoRFID>,
    private val callback: ControlInfoRecyclerCallback
) : RecyclerView.Adapter<ControlInfoRecyclerAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val encodingName: TextView = itemView.findViewById(R.id.controlInfo_encodingName)
        val tagSizeSpinner: Spinner = itemView.findViewById(R.id.controlInfo_tagSizeSpinner)
        val filterSpinner: Spinner = itemView.findViewById(R.id.controlInfo_filterSpinner)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recycleritem_control_info, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return controlInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val controlInfo = controlInfoList[position]
        val context = holder.itemView.context

        holder.encodingName.text = controlInfo.encoding

        // The sizes GS1Decoder can encode for the scheme; an unknown encoding keeps its own size.
        val tagSizes = when (controlInfo.encoding.uppercase()) {
            "GIAI" -> listOf(96, 202)
            "SGTIN" -> listOf(96, 198)
            else -> listOf(controlInfo.tagSize)
        }
        val filterValues = (0..7).toList()

        holder.tagSizeSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, tagSizes).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        holder.tagSizeSpinner.setSelection(tagSizes.indexOf(controlInfo.tagSize).coerceAtLeast(0), false)

        holder.filterSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, filterValues).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        holder.filterSpinner.setSelection(filterValues.indexOf(controlInfo.filterValue).coerceAtLeast(0), false)

        // A spinner also reports its selection on the first layout, so only a value that differs
        // from the entry counts as a change.
        holder.tagSizeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                if (controlInfo.tagSize != tagSizes[pos]) {
                    controlInfo.tagSize = tagSizes[pos]
                    callback.onValueChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        holder.filterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                if (controlInfo.filterValue != filterValues[pos]) {
                    controlInfo.filterValue = filterValues[pos]
                    callback.onValueChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
