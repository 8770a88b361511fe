package com.aldavel.imagecraft

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Overlay that draws a movable, resizable crop rectangle in view coordinates on top of a
 * letterboxed image and maps it back to source pixels through getCropRect.
 */
class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val borderPaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 3f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val cornerPaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 5f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val outsidePaint = Paint().apply {
        color = Color.parseColor("#88000000") // Semi-transparent black
        style = Paint.Style.FILL
    }

    private val gridPaint = Paint().apply {
        color = Color.parseColor("#AAFFFFFF") // Semi-transparent white
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    private val cropRect = RectF()
    /**
     * Any value of zero or below leaves the crop free-form and shows edge handles; a positive
     * value is width divided by height, so 1.5 keeps a 150x100 box.
     */
    private var aspectRatio = 0f // 0 means free aspect ratio
    /**
     * Doubles as the touch radius, the minimum edge length and the handle stroke length, all in
     * pixels after init scales it.
     */
    private var handleSize = 40f
    private var activeHandle: Handle? = null
    private val lastTouchPoint = PointF()
    private val imageBounds = RectF()
    private var imageScaleX = 1f
    private var imageScaleY = 1f
    private var imageOffsetX = 0f
    private var imageOffsetY = 0f

    enum class Handle {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, RIGHT, BOTTOM, LEFT, CENTER
    }

    init {
        // Convert handle size to pixels
        val density = context.resources.displayMetrics.density
        // Converts from dp to pixels, so on a density of 2.0 the 40 becomes 80 pixels.
        handleSize *= density
    }

    /**
     * Fits the image inside the view keeping its ratio, centering it on the short axis. A
     * 2000x1000 image in a 1000x1000 view gives dstHeight 500, offsetY 250 and scales of 2.0. A
     * zero height in either pair divides by zero.
     */
    fun setImageBounds(imageWidth: Int, imageHeight: Int, viewWidth: Int, viewHeight: Int) {
        val srcWidth = imageWidth.toFloat()
        val srcHeight = imageHeight.toFloat()
        val srcRatio = srcWidth / srcHeight

        var dstWidth = viewWidth.toFloat()
        var dstHeight = viewHeight.toFloat()
        val dstRatio = dstWidth / dstHeight

        // Calculate the dimensions of the image in the ImageView
        if (srcRatio > dstRatio) {
            // Image is relatively wider than the view, so it fills the width and bars go above and
            // below.
            dstHeight = dstWidth / srcRatio
            imageOffsetY = (viewHeight - dstHeight) / 2
            imageOffsetX = 0f
        } else {
            dstWidth = dstHeight * srcRatio
            imageOffsetX = (viewWidth - dstWidth) / 2
            imageOffsetY = 0f
        }

        // Setup the image bounds
        imageBounds.set(
            imageOffsetX,
            imageOffsetY,
            imageOffsetX + dstWidth,
            imageOffsetY + dstHeight
        )

        // Scale factors for updating crop coordinates
        imageScaleX = srcWidth / dstWidth
        imageScaleY = srcHeight / dstHeight

        // Initialize crop rectangle to 80% of the image size
        val margin = min(dstWidth, dstHeight) * 0.1f
        cropRect.set(
            imageBounds.left + margin,
            imageBounds.top + margin,
            imageBounds.right - margin,
            imageBounds.bottom - margin
        )

        // If we have a predefined aspect ratio, apply it
        if (aspectRatio > 0) {
            applyAspectRatio()
        }

        invalidate()
    }

    // Re-initializes the crop rect from the current image bounds
    fun initCropRect() {
        // Skips until setImageBounds has produced a positive area, so the crop is never seeded
        // from an empty rect.
        if (imageBounds.width() <= 0 || imageBounds.height() <= 0) return

        // Initialize crop rectangle to 80% of the image size
        val margin = min(imageBounds.width(), imageBounds.height()) * 0.1f
        cropRect.set(
            imageBounds.left + margin,
            imageBounds.top + margin,
            imageBounds.right - margin,
            imageBounds.bottom - margin
        )

        // If we have a predefined aspect ratio, apply it
        if (aspectRatio > 0) {
            applyAspectRatio()
        }

        invalidate()
    }

    fun setAspectRatio(ratio: Float) {
        // An unchanged ratio returns early without touching the rect.
        if (aspectRatio == ratio) return

        aspectRatio = ratio
        // Before any image is laid out the ratio is only stored; setImageBounds or initCropRect
        // applies it later.
        if (ratio > 0 && cropRect.width() > 0) {
            applyAspectRatio()
            invalidate()
        }
    }

    /**
     * Reshapes the crop box to the ratio around its current center, first trying the full width
     * and falling back to the full height, then shrinking to fit the image and shifting it inside.
     */
    private fun applyAspectRatio() {
        if (aspectRatio <= 0 || cropRect.isEmpty || cropRect.width() <= 0) return

        // Store the center position
        val centerX = cropRect.centerX()
        val centerY = cropRect.centerY()

        // Calculate new dimensions based on the aspect ratio
        var newWidth: Float
        var newHeight: Float

        // Default to the current width and adjust height
        newWidth = cropRect.width()
        newHeight = newWidth / aspectRatio

        // If height is too large, adjust width instead
        if (newHeight > cropRect.height()) {
            newHeight = cropRect.height()
            newWidth = newHeight * aspectRatio
        }

        // Ensure the aspect ratio crop rect fits within the image bounds
        if (newWidth > imageBounds.width()) {
            // If the crop width is larger than image width, scale down both dimensions
            newWidth = imageBounds.width() - 20 // Leave a small margin
            // Keeps the ratio after the 20 pixel shrink; if the image is 20 pixels or narrower
            // this goes to zero or below.
            newHeight = newWidth / aspectRatio
        }

        if (newHeight > imageBounds.height()) {
            // If the crop height is larger than image height, scale down both dimensions
            newHeight = imageBounds.height() - 20 // Leave a small margin
            newWidth = newHeight * aspectRatio
        }

        // Update the crop rect
        cropRect.left = centerX - newWidth / 2
        cropRect.top = centerY - newHeight / 2
        cropRect.right = centerX + newWidth / 2
        cropRect.bottom = centerY + newHeight / 2

        // Final check to ensure the crop rect is within bounds
        constrainCropRectToImageBounds()
    }

    /**
     * Moves the box rather than clipping it, so size is kept; a box larger than the image on an
     * axis ends up aligned to the right or bottom edge and still overflows left or top.
     */
    private fun constrainCropRectToImageBounds() {
        if (cropRect.left < imageBounds.left) {
            cropRect.offset(imageBounds.left - cropRect.left, 0f)
        }
        if (cropRect.right > imageBounds.right) {
            cropRect.offset(imageBounds.right - cropRect.right, 0f)
        }
        if (cropRect.top < imageBounds.top) {
            cropRect.offset(0f, imageBounds.top - cropRect.top)
        }
        if (cropRect.bottom > imageBounds.bottom) {
            cropRect.offset(0f, imageBounds.bottom - cropRect.bottom)
        }
    }

    /**
     * The returned rect is in source image pixels, relative to the image's top-left, using the
     * scales from setImageBounds; before that call it is raw view coordinates with scale 1.
     */
    fun getCropRect(): RectF {
        // Transform crop rect back to original image coordinates
        return RectF(
            (cropRect.left - imageBounds.left) * imageScaleX,
            (cropRect.top - imageBounds.top) * imageScaleY,
            (cropRect.right - imageBounds.left) * imageScaleX,
            (cropRect.bottom - imageBounds.top) * imageScaleY
        )
    }

    fun resetCropRect() {
        initCropRect()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn until the crop box has a positive size, which also hides it before the
        // image is laid out.
        if (cropRect.width() <= 0 || cropRect.height() <= 0) return

        // Draw the semi-transparent overlay outside the crop area
        drawOutsideCropArea(canvas)

        // Draw the crop rectangle
        canvas.drawRect(cropRect, borderPaint)

        // Draw the grid lines
        drawGrid(canvas)

        // Draw the handles
        drawHandles(canvas)
    }

    /**
     * Four bands that cover the view except the crop box, with no overlap, so the dim level stays
     * even.
     */
    private fun drawOutsideCropArea(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()

        // Draw 4 rectangles around the crop area (top, left, right, bottom)
        // Top
        canvas.drawRect(0f, 0f, width, cropRect.top, outsidePaint)

        // Left
        canvas.drawRect(0f, cropRect.top, cropRect.left, cropRect.bottom, outsidePaint)

        // Right
        canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, outsidePaint)

        // Bottom
        canvas.drawRect(0f, cropRect.bottom, width, height, outsidePaint)
    }

    private fun drawGrid(canvas: Canvas) {
        val oneThirdWidth = cropRect.width() / 3
        val oneThirdHeight = cropRect.height() / 3

        // Draw vertical lines
        canvas.drawLine(
            cropRect.left + oneThirdWidth, cropRect.top,
            cropRect.left + oneThirdWidth, cropRect.bottom,
            gridPaint
        )

        canvas.drawLine(
            cropRect.left + 2 * oneThirdWidth, cropRect.top,
            cropRect.left + 2 * oneThirdWidth, cropRect.bottom,
            gridPaint
        )

        // Draw horizontal lines
        canvas.drawLine(
            cropRect.left, cropRect.top + oneThirdHeight,
            cropRect.right, cropRect.top + oneThirdHeight,
            gridPaint
        )

        canvas.drawLine(
            cropRect.left, cropRect.top + 2 * oneThirdHeight,
            cropRect.right, cropRect.top + 2 * oneThirdHeight,
            gridPaint
        )
    }

    private fun drawHandles(canvas: Canvas) {
        // Corners
        drawCornerHandle(canvas, cropRect.left, cropRect.top)
        drawCornerHandle(canvas, cropRect.right, cropRect.top)
        drawCornerHandle(canvas, cropRect.left, cropRect.bottom)
        drawCornerHandle(canvas, cropRect.right, cropRect.bottom)

        // Edges (only draw if no aspect ratio is set)
        if (aspectRatio <= 0) {
            drawEdgeHandle(canvas, (cropRect.left + cropRect.right) / 2, cropRect.top)
            drawEdgeHandle(canvas, (cropRect.left + cropRect.right) / 2, cropRect.bottom)
            drawEdgeHandle(canvas, cropRect.left, (cropRect.top + cropRect.bottom) / 2)
            drawEdgeHandle(canvas, cropRect.right, (cropRect.top + cropRect.bottom) / 2)
        }
    }

    private fun drawCornerHandle(canvas: Canvas, x: Float, y: Float) {
        val halfHandle = handleSize / 2

        // Draw the corner handle as a cross of two lines
        canvas.drawLine(x - halfHandle, y, x + halfHandle, y, cornerPaint) // Horizontal
        canvas.drawLine(x, y - halfHandle, x, y + halfHandle, cornerPaint) // Vertical
    }

    private fun drawEdgeHandle(canvas: Canvas, x: Float, y: Float) {
        val halfHandle = handleSize / 2

        // Draw appropriate handle based on whether it's a horizontal or vertical edge
        if (y == cropRect.top || y == cropRect.bottom) {
            // Horizontal edge
            canvas.drawLine(x - halfHandle, y, x + halfHandle, y, cornerPaint)
        } else {
            // Vertical edge
            canvas.drawLine(x, y - halfHandle, x, y + halfHandle, cornerPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                activeHandle = getActiveHandle(x, y)
                lastTouchPoint.set(x, y)
                // Returning false on a miss lets the touch go to views below, and later MOVE
                // events are not delivered to this view.
                return activeHandle != null
            }

            MotionEvent.ACTION_MOVE -> {
                if (activeHandle != null) {
                    val dx = x - lastTouchPoint.x
                    val dy = y - lastTouchPoint.y

                    handleCropWindowResize(dx, dy)

                    // Deltas are taken from the previous move, not from the down point, so each
                    // step is applied incrementally.
                    lastTouchPoint.set(x, y)
                    invalidate()
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                activeHandle = null
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Order sets priority where zones overlap: corners first, then edges, then the interior for
     * moving.
     */
    private fun getActiveHandle(x: Float, y: Float): Handle? {
        // Check corners first
        if (isNearCorner(x, y, cropRect.left, cropRect.top)) return Handle.TOP_LEFT
        if (isNearCorner(x, y, cropRect.right, cropRect.top)) return Handle.TOP_RIGHT
        if (isNearCorner(x, y, cropRect.left, cropRect.bottom)) return Handle.BOTTOM_LEFT
        if (isNearCorner(x, y, cropRect.right, cropRect.bottom)) return Handle.BOTTOM_RIGHT

        // Check edges (only if aspect ratio is free)
        if (aspectRatio <= 0) {
            if (isNearVerticalEdge(x, y, cropRect.left)) return Handle.LEFT
            if (isNearVerticalEdge(x, y, cropRect.right)) return Handle.RIGHT
            if (isNearHorizontalEdge(x, y, cropRect.top)) return Handle.TOP
            if (isNearHorizontalEdge(x, y, cropRect.bottom)) return Handle.BOTTOM
        }

        // Check if inside the crop rect for moving the entire crop area
        if (cropRect.contains(x, y)) return Handle.CENTER

        return null
    }

    private fun isNearCorner(x: Float, y: Float, cornerX: Float, cornerY: Float): Boolean {
        return abs(x - cornerX) <= handleSize && abs(y - cornerY) <= handleSize
    }

    private fun isNearVerticalEdge(x: Float, y: Float, edgeX: Float): Boolean {
        // The edge zone excludes a handleSize band near each end so corner zones win near corners.
        return abs(x - edgeX) <= handleSize && y > cropRect.top + handleSize && y < cropRect.bottom - handleSize
    }

    private fun isNearHorizontalEdge(x: Float, y: Float, edgeY: Float): Boolean {
        return abs(y - edgeY) <= handleSize && x > cropRect.left + handleSize && x < cropRect.right - handleSize
    }

    private fun handleCropWindowResize(dx: Float, dy: Float) {
        val oldLeft = cropRect.left
        val oldTop = cropRect.top
        val oldRight = cropRect.right
        val oldBottom = cropRect.bottom

        when (activeHandle) {
            Handle.TOP_LEFT -> {
                cropRect.left = oldLeft + dx
                cropRect.top = oldTop + dy
                if (aspectRatio > 0) {
                    adjustForAspectRatio(true, true)
                }
            }

            Handle.TOP_RIGHT -> {
                cropRect.right = oldRight + dx
                cropRect.top = oldTop + dy
                if (aspectRatio > 0) {
                    adjustForAspectRatio(false, true)
                }
            }

            Handle.BOTTOM_LEFT -> {
                cropRect.left = oldLeft + dx
                cropRect.bottom = oldBottom + dy
                if (aspectRatio > 0) {
                    adjustForAspectRatio(true, false)
                }
            }

            Handle.BOTTOM_RIGHT -> {
                cropRect.right = oldRight + dx
                cropRect.bottom = oldBottom + dy
                if (aspectRatio > 0) {
                    adjustForAspectRatio(false, false)
                }
            }

            Handle.TOP -> cropRect.top = oldTop + dy
            Handle.RIGHT -> cropRect.right = oldRight + dx
            Handle.BOTTOM -> cropRect.bottom = oldBottom + dy
            Handle.LEFT -> cropRect.left = oldLeft + dx
            Handle.CENTER -> {
                cropRect.offset(dx, dy)
                constrainCropRectToImageBounds()
                // A pure move skips the minimum size step, so it never resizes the box.
                return // Skip all other checks since we're just moving the rect
            }

            null -> return
        }

        // Ensure minimum size, moving only the dragged sides so the opposite ones stay fixed
        val movesLeft = activeHandle == Handle.LEFT || activeHandle == Handle.TOP_LEFT || activeHandle == Handle.BOTTOM_LEFT
        val movesTop = activeHandle == Handle.TOP || activeHandle == Handle.TOP_LEFT || activeHandle == Handle.TOP_RIGHT
        if (movesLeft && cropRect.left > cropRect.right - handleSize) {
            cropRect.left = cropRect.right - handleSize
        }
        if (movesTop && cropRect.top > cropRect.bottom - handleSize) {
            cropRect.top = cropRect.bottom - handleSize
        }
        if (cropRect.width() < handleSize * 2) {
            if (movesLeft) {
                cropRect.left = cropRect.right - handleSize * 2
            } else {
                cropRect.right = cropRect.left + handleSize * 2
            }
        }
        if (cropRect.height() < handleSize * 2) {
            if (movesTop) {
                cropRect.top = cropRect.bottom - handleSize * 2
            } else {
                cropRect.bottom = cropRect.top + handleSize * 2
            }
        }
        // The minimum size is grown back to the chosen ratio on the dragged sides
        if (aspectRatio > 0) adjustForAspectRatio(movesLeft, movesTop)

        // Make sure the crop rect stays within the image bounds: a ratio box that would leave
        // them keeps its last size, and a free one is clipped to them
        if (aspectRatio > 0 && !imageBounds.contains(cropRect)) cropRect.set(oldLeft, oldTop, oldRight, oldBottom)
        cropRect.intersect(imageBounds)
    }

    /**
     * Restores the ratio after a corner drag by extending one side away from the fixed opposite
     * corner. At ratio 1 with 200x100, newHeight is 200 so the top or bottom moves to make
     * 200x200; with 100x200 the width grows to 200 instead. The box only grows, and
     * handleCropWindowResize keeps the last box when the grown one would leave the image.
     */
    private fun adjustForAspectRatio(isLeft: Boolean, isTop: Boolean) {
        val currentWidth = cropRect.width()
        val currentHeight = cropRect.height()

        if (currentWidth <= 0 || currentHeight <= 0) return

        when {
            isLeft && isTop -> {
                // Top-left corner is being adjusted
                val newHeight = currentWidth / aspectRatio
                val newWidth = currentHeight * aspectRatio

                if (newHeight > cropRect.height()) {
                    cropRect.top = cropRect.bottom - newHeight
                } else {
                    cropRect.left = cropRect.right - newWidth
                }
            }

            !isLeft && isTop -> {
                // Top-right corner is being adjusted
                val newHeight = currentWidth / aspectRatio
                val newWidth = currentHeight * aspectRatio

                if (newHeight > cropRect.height()) {
                    cropRect.top = cropRect.bottom - newHeight
                } else {
                    cropRect.right = cropRect.left + newWidth
                }
            }

            isLeft && !isTop -> {
                // Bottom-left corner is being adjusted
                val newHeight = currentWidth / aspectRatio
                val newWidth = currentHeight * aspectRatio

                if (newHeight > cropRect.height()) {
                    cropRect.bottom = cropRect.top + newHeight
                } else {
                    cropRect.left = cropRect.right - newWidth
                }
            }

            !isLeft && !isTop -> {
                // Bottom-right corner is being adjusted
                val newHeight = currentWidth / aspectRatio
                val newWidth = currentHeight * aspectRatio

                if (newHeight > cropRect.height()) {
                    cropRect.bottom = cropRect.top + newHeight
                } else {
                    cropRect.right = cropRect.left + newWidth
                }
            }
        }
    }
}
