/*
 * Renders the form for posting a problem and sends each edit to PostProblemViewModel, whose
 * uiState holds the whole form. The screen keeps no form state of its own. Each control reads one
 * uiState field and writes back through one view model method: title, description, category,
 * feeling tags, vote type and options, picked images and the anonymous switch. Validation messages
 * come back in the *Error fields, and FieldError draws them under their inputs. The post button
 * passes postProblem two callbacks: success goes straight to onPostSuccess, and an error message
 * is shown in a snackbar launched on the screen's coroutine scope.
 */
package com.example.crowdsolver.ui.post

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.example.crowdsolver.ui.components.EmotionalState
import com.example.crowdsolver.ui.designsystem.CrowdSolveColors
import com.example.crowdsolver.ui.designsystem.CrowdSolveSpacing
import kotlinx.coroutines.launch

/**
 * The categories offered when posting; the same names and icons the feed's chips and cards use.
 */
private val postCategories = listOf(
    CategoryItem("Career", Icons.Default.Work),
    CategoryItem("Relationships", Icons.Default.People),
    CategoryItem("Health", Icons.Default.Favorite),
    CategoryItem("Finance", Icons.Default.AccountBalance),
    CategoryItem("Technology", Icons.Default.Devices),
    CategoryItem("Education", Icons.Default.School),
    CategoryItem("Business", Icons.Default.Business),
    CategoryItem("Safety", Icons.Default.Shield)
)

/**
 * Post form over [PostProblemViewModel]. Feeling tags are stored as lowercase EmotionalState names,
 * the form the feed's emotion filter compares against.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PostProblemScreen(
    onBackClick: () -> Unit,
    onPostSuccess: () -> Unit,
    viewModel: PostProblemViewModel = viewModel(
        factory = PostProblemViewModelFactory(
            FirestoreProblemRepository(FirestoreRepository())
        )
    )
) {
    // collectAsState recomposes the screen on every state the view model emits, so each control
    // below always shows the view model's current value rather than a local copy.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so the same host survives recomposition; the onError callback passed to
    // postProblem shows its messages through it.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar is a suspend function and onError is a plain callback, so the callback needs
    // this composition-bound scope to launch the snackbar.
    val coroutineScope = rememberCoroutineScope()
    // The picked content URIs are kept as they are; they become the problem's imageUrls.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris -> if (uris.isNotEmpty()) viewModel.addImages(uris.map { it.toString() }) }

    // In the column below, the scaffold padding and imePadding come before verticalScroll. The
    // viewport therefore shrinks above the keyboard and the lower fields can still be scrolled
    // into view. The last padding comes after the scroll, so it sits inside the scrolled content.
    Scaffold(
        containerColor = Color.White,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("Post a Problem", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = CrowdSolveSpacing.md, vertical = CrowdSolveSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
        ) {
            // The field turns red only while the view model reports a titleError. The message text
            // itself is drawn separately by the FieldError below.
            OutlinedTextField(
                value = uiState.title,
                onValueChange = viewModel::updateTitle,
                label = { Text("Title") },
                placeholder = { Text("What do you need help with?") },
                isError = uiState.titleError != null,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // This emits nothing while titleError is null, so no empty row or extra gap appears
            // under a valid title.
            FieldError(uiState.titleError)

            // The counter shows the current length against MAX_DESCRIPTION_LENGTH, for example 120
            // characters reads as 120/ followed by that limit. The text field has no cap of its
            // own, so any limit is up to the view model and its descriptionError.
            OutlinedTextField(
                value = uiState.description,
                onValueChange = viewModel::updateDescription,
                label = { Text("Description") },
                placeholder = { Text("Share the details") },
                isError = uiState.descriptionError != null,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
                supportingText = {
                    Text("${uiState.description.length}/${PostProblemUiState.MAX_DESCRIPTION_LENGTH}")
                }
            )
            FieldError(uiState.descriptionError)

            // Category is a single string, so at most one chip shows as selected. Before any
            // choice, no chip is selected.
            SectionLabel("Category")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
            ) {
                // A chip is selected when uiState.category equals its display name. Tapping sends
                // that same name to updateCategory, so the stored category is the name exactly as
                // written in postCategories.
                postCategories.forEach { item ->
                    val selected = uiState.category == item.name
                    // The icon tint follows selection, matching the grey that PostChip uses for
                    // unselected text.
                    PostChip(
                        label = item.name,
                        selected = selected,
                        color = CrowdSolveColors.PrimaryBlue,
                        onClick = { viewModel.updateCategory(item.name) },
                        leading = {
                            Icon(
                                imageVector = item.icon,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = if (selected) CrowdSolveColors.PrimaryBlue else Color(0xFF6B7280)
                            )
                        }
                    )
                }
            }
            // Category has no isError styling of its own, so this text is the only sign that the
            // category check failed.
            FieldError(uiState.categoryError)

            // Feeling tags are independent toggles, so any number of chips can be selected at
            // once, including none.
            SectionLabel("How are you feeling? (optional)")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
            ) {
                // The label and emoji are display only. Selection is decided by membership of the
                // lowercased enum name in emotionalTags, and toggleEmotionalTag receives that same
                // lowercase tag.
                EmotionalState.values().forEach { emotion ->
                    val tag = emotion.name.lowercase()
                    PostChip(
                        label = emotion.label,
                        selected = tag in uiState.emotionalTags,
                        color = emotion.color,
                        onClick = { viewModel.toggleEmotionalTag(tag) },
                        leading = { Text(emotion.emoji, fontSize = 15.sp) }
                    )
                }
            }

            // Each option pairs the stored votingType with its label. The null type stands for no
            // vote, so the No vote chip is selected whenever votingType is null, including before
            // any choice is made.
            SectionLabel("Ask for a vote (optional)")
            Row(horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)) {
                listOf(null to "No vote", "yes_no" to "Yes / No", "a_vs_b" to "A vs B").forEach { (type, label) ->
                    PostChip(
                        label = label,
                        selected = uiState.votingType == type,
                        color = CrowdSolveColors.PrimaryBlue,
                        onClick = { viewModel.setVotingType(type) }
                    )
                }
            }
            // Only the a_vs_b type needs named options, so the two option fields exist in the
            // composition only while that type is selected.
            if (uiState.votingType == "a_vs_b") {
                OutlinedTextField(
                    value = uiState.voteOptionA,
                    onValueChange = viewModel::updateVoteOptionA,
                    label = { Text("Option A") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = uiState.voteOptionB,
                    onValueChange = viewModel::updateVoteOptionB,
                    label = { Text("Option B") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // The count is the number of URIs currently in uiState.imageUris, shown against
            // MAX_IMAGES.
            SectionLabel("Images (${uiState.imageUris.size}/${PostProblemUiState.MAX_IMAGES})")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(CrowdSolveSpacing.sm)
            ) {
                // Each picked URI becomes a 72 dp cropped thumbnail that AsyncImage loads directly
                // from the content URI string. The grey background sits behind the image.
                uiState.imageUris.forEach { uri ->
                    Box(modifier = Modifier.size(72.dp)) {
                        AsyncImage(
                            model = uri,
                            contentDescription = "Selected image",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF3F4F6))
                        )
                        // The remove badge overlays the thumbnail's top-right corner. Clicking it
                        // passes the same URI string to removeImage, so the URI string is what
                        // identifies an image in the list.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(2.dp)
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.6f))
                                .clickable { viewModel.removeImage(uri) },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Remove image",
                                tint = Color.White,
                                modifier = Modifier.size(14.dp)
                            )
                        }
                    }
                }
            }
            // The add button disappears once the count reaches MAX_IMAGES. GetMultipleContents
            // itself has no count limit, so a single pick can return several URIs at once.
            if (uiState.imageUris.size < PostProblemUiState.MAX_IMAGES) {
                // The MIME filter restricts the system picker to images. An empty selection never
                // reaches the view model, because the launcher callback ignores it.
                OutlinedButton(onClick = { imagePicker.launch("image/*") }) {
                    Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(CrowdSolveSpacing.sm))
                    Text("Add images")
                }
            }

            HorizontalDivider(color = Color(0xFFF3F4F6))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the remaining width, which pushes the
                // switch to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Post anonymously", fontWeight = FontWeight.Medium)
                    Text(
                        "Your name is hidden from others",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF6B7280)
                    )
                }
                // The switch does not forward its new value. toggleAnonymous flips isAnonymous,
                // and the switch then redraws from uiState.
                Switch(checked = uiState.isAnonymous, onCheckedChange = { viewModel.toggleAnonymous() })
            }

            Spacer(Modifier.height(CrowdSolveSpacing.sm))
            // While isPosting is true the button is disabled and shows a spinner. This prevents a
            // second tap from starting another post until the view model clears the flag.
            Button(
                onClick = {
                    viewModel.postProblem(
                        onSuccess = onPostSuccess,
                        onError = { message -> coroutineScope.launch { snackbarHostState.showSnackbar(message) } }
                    )
                },
                enabled = !uiState.isPosting,
                colors = ButtonDefaults.buttonColors(containerColor = CrowdSolveColors.PrimaryBlue),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            ) {
                if (uiState.isPosting) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Post Problem", fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(CrowdSolveSpacing.lg))
        }
    }
}

/**
 * The top padding adds to the column's own spacing, which separates each section more than fields
 * within it.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF1A1A1B),
        modifier = Modifier.padding(top = CrowdSolveSpacing.sm)
    )
}

/**
 * For a null error this emits no layout node, so the parent column adds neither a row nor a
 * spacedBy gap for it.
 */
@Composable
private fun FieldError(error: String?) {
    if (error != null) {
        Text(
            text = error,
            color = CrowdSolveColors.Error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(start = CrowdSolveSpacing.xs)
        )
    }
}

/**
 * A selectable pill in the style of the feed's emotion chips: tinted when selected, grey otherwise.
 */
@Composable
private fun PostChip(
    label: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
    leading: (@Composable () -> Unit)? = null
) {
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. padding comes after clickable, so the whole padded pill responds to taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) color.copy(alpha = 0.12f) else Color(0xFFF3F4F6))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // leading is optional; the voting chips pass none, so their pill holds only the text.
        leading?.invoke()
        Text(
            text = label,
            color = if (selected) color else Color(0xFF6B7280),
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
