/*
 * Lets the signed-in user replace or remove their profile picture from a bottom sheet. Upload taps
 * request an image-read permission, and the granted callback opens the gallery picker. The picked
 * image is decoded to a bitmap, written to a local avatar file, rotated, then sent to the server
 * through SyncRepository before the sheet closes. Delete taps remove the local file, ask the
 * server to drop the avatar in the background and close the sheet.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.util.BitmapHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ProfileChangeBottomSheet : BottomSheetDialogFragment() {

    private lateinit var uploadText: AppCompatTextView
    private lateinit var uploadImage: AppCompatImageView
    private lateinit var deleteText: AppCompatTextView
    private lateinit var deleteImage: AppCompatImageView

    private lateinit var readFilePermissions: ActivityResultLauncher<String>
    private lateinit var pickImageRecordResult: ActivityResultLauncher<Intent>

    /**
     * Lazy because requireActivity only works once the fragment is attached. Both upload and
     * delete act on this same private file.
     */
    private val imageFile: File by lazy { File(requireActivity().filesDir, "avatar.jpg") }
    private val sync: SyncRepository by lazy { SyncRepository(NetworkManager.allDoneApi) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_profile, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The permission callback launches pickImageRecordResult, so both launchers must be
        // assigned here before any click can reach them.
        readFilePermissions = readFilePermissionResult()
        pickImageRecordResult = pickImageFromGalleryResult()

        uploadText = view.findViewById(R.id.profile_settings_upload)
        uploadImage = view.findViewById(R.id.profile_settings_upload_image)
        deleteText = view.findViewById(R.id.profile_settings_delete)
        deleteImage = view.findViewById(R.id.profile_settings_delete_image)

        // From API 33 the media-specific READ_MEDIA_IMAGES permission covers gallery images, so
        // the requested permission depends on the SDK level.
        uploadText.clickDebounce {
            if (Build.VERSION.SDK_INT >= 33) {
                readFilePermissions.launch(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                readFilePermissions.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        // The icon repeats the text's behaviour, so a change to one must be mirrored in the other.
        uploadImage.clickDebounce {
            if (Build.VERSION.SDK_INT >= 33) {
                readFilePermissions.launch(Manifest.permission.READ_MEDIA_IMAGES)
            } else {
                readFilePermissions.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        deleteText.clickDebounce {
            // The local copy is removed at once, before and regardless of the server call; the
            // boolean result of delete is ignored.
            imageFile.delete()
            GlobalScope.launch(Dispatchers.IO) {
                // With no signed-in user the coroutine ends without contacting the server, though
                // the local file is already gone.
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
                sync.deleteAvatar(uid)
            }
            // The sheet closes without waiting; GlobalScope keeps the deletion running after the
            // fragment is gone.
            findNavController().navigateUp()
        }

        deleteImage.clickDebounce {
            imageFile.delete()
            GlobalScope.launch(Dispatchers.IO) {
                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
                sync.deleteAvatar(uid)
            }
            findNavController().navigateUp()
        }
    }

    /**
     * Builds the launcher whose grant result decides between opening the gallery and showing a
     * refusal toast.
     */
    private fun readFilePermissionResult(): ActivityResultLauncher<String> {
        return registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // ACTION_PICK on the external images URI opens a gallery chooser, whose result
                // arrives in pickImageFromGalleryResult.
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                pickImageRecordResult.launch(intent)
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.permission_read_decline),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Builds the launcher that turns a picked gallery image into the saved, rotated and uploaded
     * avatar.
     */
    private fun pickImageFromGalleryResult(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let {
                    // The returned intent's data is the content URI of the chosen image.
                    val selectedImagePath = it.data
                    try {
                        // API 28 and above decode through ImageDecoder, older levels through
                        // MediaStore.getBitmap. Decoding runs here on the calling thread; only
                        // saving and rotation move to IO.
                        val selectedImageBitmap = if (Build.VERSION.SDK_INT >= 28) {
                            val source = ImageDecoder.createSource(
                                requireActivity().contentResolver,
                                selectedImagePath!!
                            )
                            ImageDecoder.decodeBitmap(source)
                        } else {
                            MediaStore.Images.Media.getBitmap(
                                requireActivity().contentResolver,
                                selectedImagePath
                            )
                        }
                        // Runs in the activity's lifecycle scope, so the save can finish even if
                        // this sheet's view goes away; with no activity nothing is saved.
                        activity?.lifecycleScope?.launch(Dispatchers.IO) {
                            /*
                                1. salvo il file nella posizione indicata
                                2. chiamo la funzione di rotazione sul percorso del file
                             Lo eseguo in IO perchè è un'operazione bloccante se fosse fatta nel thread di UI
                             Una volta che BitmapHelper ha finito il suo lavoro usiamo Main per aggiornare l'UI
                            */
                            BitmapHelper.tryCompress(imageFile, selectedImageBitmap)
                            // Rotation reads the file just written, so it must follow tryCompress.
                            BitmapHelper.rotateImageIfRequired(imageFile.path)
                            // Switches back to Main because navigation must happen on the UI
                            // thread.
                            launch(Dispatchers.Main) {
                                val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
                                // The upload reads the file at this path under the name avatar.jpg
                                // and is not tied to any lifecycle.
                                GlobalScope.launch(Dispatchers.IO) {
                                    sync.uploadProfilePic(uid, "avatar.jpg", imageFile.path)
                                }
                                // The sheet may have been dismissed while the IO work ran, and
                                // findNavController needs an attached fragment.
                                if (isAdded) findNavController().navigateUp()
                            }
                        }
                    } catch (e: IOException) {
                        // A decoding failure only prints the stack trace: no toast, no upload, and
                        // the sheet stays open.
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
