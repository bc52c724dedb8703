/*
 * Draws the inside of a category badge: a small icon and the problem's category name, both tinted
 * with the config's text colour so they read as one label. The config supplies only the look (icon
 * and colour), while the words always come from problem.category.
 */
package com.example.crowdsolver.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.ui.theme.interFontFamily

/**
 * Icon and category name inside the coloured category badge of NewDesignProblemCard.
 */
@Composable
internal fun CategoryLabel(
    categoryConfig: CategoryConfig,
    problem: Problem
) {
    // The padding is the badge's inner margin, since the coloured background is drawn by the
    // caller around this row; spacedBy leaves 4 dp between icon and text.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, because the text beside it already names the category and a
        // screen reader would otherwise say it twice.
        Icon(
            imageVector = categoryConfig.icon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = categoryConfig.textColor
        )
        // maxLines = 1 keeps a long category name on one line so the badge never grows taller.
        Text(
            text = problem.category,
            color = categoryConfig.textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = interFontFamily,
            maxLines = 1
        )
    }
}
