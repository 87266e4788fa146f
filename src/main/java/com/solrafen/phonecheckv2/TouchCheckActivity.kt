package com.solrafen.phonecheckv2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import com.solrafen.phonecheckv2.ui.theme.Phonecheckv2Theme

/**
 * Writes true under "touch" in "CheckResults" once every cell of the grid has been dragged over.
 */
class TouchCheckActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Phonecheckv2Theme {
                FullGridTouchScreen(onComplete = {
                    getSharedPreferences("CheckResults", MODE_PRIVATE).edit()
                        .putBoolean("touch", true).apply()
                    finish()
                })
            }
        }
    }
}

/*
    触摸屏检测

 */

@Composable
fun FullGridTouchScreen(
    gridSize: Int = 15, // 网格大小（如 15x15）
    onComplete: () -> Unit
) {
    val totalCells = gridSize * gridSize

    // path is mutated in place and isn't state, so the canvas redraws only when drawnPoints
    // changes.
    val path = remember { Path() }
    var drawnPoints by remember { mutableStateOf(setOf<Pair<Int, Int>>()) }
    var completed by remember { mutableStateOf(false) }

    // drawnPoints only grows, so keying on its size reruns this once per new cell; the completed
    // flag keeps onComplete from firing twice. Only cells inside the grid count, as in the drawing.
    LaunchedEffect(drawnPoints.size) {
        val cellsInGrid = drawnPoints.count { (x, y) -> x in 0 until gridSize && y in 0 until gridSize }
        if (!completed && cellsInGrid >= totalCells) {
            completed = true
            onComplete()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { offset ->
                        path.moveTo(offset.x, offset.y)
                        val gridPoint = toGrid(offset, size, gridSize = gridSize)
                        if (gridPoint !in drawnPoints) {
                            // A new set is assigned rather than mutated so the state change
                            // triggers a redraw; the membership check skips writes for cells
                            // already touched.
                            drawnPoints = drawnPoints + gridPoint
                        }
                    },
                    onDrag = { change, _ ->
                        path.lineTo(change.position.x, change.position.y)
                        val gridPoint = toGrid(change.position, size, gridSize)
                        if (gridPoint !in drawnPoints) {
                            drawnPoints = drawnPoints + gridPoint
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cellWidth = size.width / gridSize
            val cellHeight = size.height / gridSize

            // 绘制网格线
            for (i in 0..gridSize) {
                val x = i * cellWidth
                drawLine(
                    color = Color.Gray,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height)
                )
            }
            for (j in 0..gridSize) {
                val y = j * cellHeight
                drawLine(
                    color = Color.Gray,
                    start = Offset(0f, y),
                    end = Offset(size.width, y)
                )
            }

            // 绘制已触摸的格子
            drawnPoints.forEach { (x, y) ->
                if (x in 0 until gridSize && y in 0 until gridSize) {
                    drawRect(
                        color = Color.Green.copy(alpha = 0.5f),
                        topLeft = Offset(x * cellWidth, y * cellHeight),
                        size = Size(cellWidth, cellHeight)
                    )
                }
            }
            // 绘制路径
            drawPath(
                path = path,
                color = Color.Black,
                style = Stroke(width = 6f)
            )
        }
    }
}

// 坐标转换函数
fun toGrid(offset: Offset, size: IntSize, gridSize: Int): Pair<Int, Int> {
    // Cell sizes are fractional, as in the drawing: width 1080 with gridSize 15 gives 72, and
    // x = 150 maps to column 150 / 72 = 2.
    val cellWidth = size.width.toFloat() / gridSize
    val cellHeight = size.height.toFloat() / gridSize
    // toInt truncates toward zero, so a touch slightly left of or above the box still maps to 0,
    // and one dragged past the far edge maps to gridSize or more, outside the grid.
    val x = (offset.x / cellWidth).toInt()
    val y = (offset.y / cellHeight).toInt()
    return Pair(x, y)
}
