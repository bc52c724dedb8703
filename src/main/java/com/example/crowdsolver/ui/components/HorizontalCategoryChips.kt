/*
 * A horizontally scrolling category filter. HorizontalCategoryChips keeps no selection of its own:
 * it works out each chip's selected flag from selectedCategory and reports the next selection
 * through onCategorySelected, so the caller must store the value and pass it back. CategoryChip
 * draws one pill and animates its background between the category colour and grey.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * The feed's categories; "All" stands for no category filter. Colours and icons follow the
 * category badges of the problem cards.
 */
private val feedCategories = listOf(
    CategoryChipData("All", Icons.Default.Apps, Color(0xFF3B82F6)),
    CategoryChipData("Career", Icons.Default.Work, Color(0xFF8B5CF6)),
    CategoryChipData("Relationships", Icons.Default.People, Color(0xFFEC4899)),
    CategoryChipData("Health", Icons.Default.Favorite, Color(0xFFEF4444)),
    CategoryChipData("Finance", Icons.Default.AccountBalance, Color(0xFF10B981)),
    CategoryChipData("Technology", Icons.Default.Devices, Color(0xFFF59E0B)),
    CategoryChipData("Education", Icons.Default.School, Color(0xFFD97706))
)

/**
 * Row of category chips. Reports the chosen category name, or null for "All" and for a tap on
 * the chip that is already selected.
 */
@Composable
fun HorizontalCategoryChips(
    selectedCategory: String?,
    onCategorySelected: (String?) -> Unit
) {
    // The content padding adds 16 dp at each end of the row, so the first and last chips do not
    // touch the screen edges.
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Chips are keyed by name, so names in feedCategories must stay unique; a LazyRow throws
        // on duplicate keys.
        items(feedCategories, key = { it.name }) { chip ->
            val isAll = chip.name == "All"
            // "All" is selected only when selectedCategory is null. The others compare ignoring
            // case, so "career" selects Career. A value that matches no chip leaves every chip
            // unselected, "All" included.
            val isSelected = if (isAll) selectedCategory == null else chip.name.equals(selectedCategory, ignoreCase = true)
            // With Health selected, tapping Health sends null and "All" lights up. Tapping Finance
            // sends "Finance" in the chip's own casing, whatever casing the caller used.
            CategoryChip(
                chip = chip,
                isSelected = isSelected,
                onClick = { onCategorySelected(if (isAll || isSelected) null else chip.name) }
            )
        }
    }
}

/**
 * One pill-shaped chip. It has a tinted icon and name, plus a count only when chip.count is not
 * null.
 */
@Composable
private fun CategoryChip(
    chip: CategoryChipData,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The background fades between the grey and the category colour over 200 ms whenever
    // isSelected flips.
    val backgroundColor by animateColorAsState(
        targetValue = if (isSelected) chip.color else Color(0xFFF3F4F6),
        animationSpec = tween(200),
        label = "categoryChipBg"
    )
    // When selected, the text and the icon tint turn white so they stand out on the category
    // colour.
    val contentColor = if (isSelected) Color.White else Color(0xFF374151)

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = chip.icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (isSelected) Color.White else chip.color
        )
        Text(
            text = chip.name,
            color = contentColor,
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = interFontFamily
        )
        // The count uses the content colour at 70% alpha, so it reads as secondary to the name.
        chip.count?.let {
            Text(
                text = it.toString(),
                color = contentColor.copy(alpha = 0.7f),
                fontSize = 12.sp,
                fontFamily = interFontFamily
            )
        }
    }
}
