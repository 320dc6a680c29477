/*
 * Stand-in for libprojectM 4 -- not a renderer. It holds only the C API functions that the
 * projectM plug-in calls, keeps what it is handed, and draws one flat colour a frame: the hue
 * follows the loaded preset's file name, the brightness the level of the last PCM batch.
 * Built by the Maven build into target/native/libprojectM-4.so.
 */
#include <GL/gl.h>
#include <math.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct projectm {
    size_t width;
    size_t height;
    int32_t fps;
    char *preset_path;
    float level; /* mean absolute amplitude of the last PCM batch, 0..1 */
} projectm;

typedef projectm *projectm_handle;

projectm_handle projectm_create(void)
{
    return calloc(1, sizeof(projectm));
}

void projectm_destroy(projectm_handle instance)
{
    if (instance == NULL) return;
    free(instance->preset_path);
    free(instance);
}

void projectm_set_window_size(projectm_handle instance, size_t width, size_t height)
{
    instance->width = width;
    instance->height = height;
}

void projectm_set_fps(projectm_handle instance, int32_t fps)
{
    instance->fps = fps;
}

/* Nothing here draws textures, so the paths are not kept. */
void projectm_set_texture_search_paths(projectm_handle instance, const char **paths, size_t count)
{
    (void) instance; (void) paths; (void) count;
}

void projectm_load_preset_file(projectm_handle instance, const char *filename, bool smooth_transition)
{
    (void) smooth_transition;
    free(instance->preset_path);
    instance->preset_path = filename != NULL ? strdup(filename) : NULL;
}

/* count is samples per channel; the samples are interleaved. */
void projectm_pcm_add_int16(projectm_handle instance, const int16_t *samples, unsigned int count,
                            int channels)
{
    const size_t n = (size_t) count * (channels > 0 ? channels : 1);
    double sum = 0;
    for (size_t i = 0; i < n; i++) sum += abs(samples[i]);
    instance->level = n > 0 ? (float) (sum / n / 32768.0) : 0.0f;
}

/* Hue 0..1 from the preset's file name (not its folder); 0 with no preset. */
static float preset_hue(const char *path)
{
    if (path == NULL) return 0.0f;
    const char *name = strrchr(path, '/');
    name = name != NULL ? name + 1 : path;
    uint32_t h = 2166136261u; /* FNV-1a */
    for (; *name; name++) h = (h ^ (unsigned char) *name) * 16777619u;
    return (h % 360u) / 360.0f;
}

void projectm_opengl_render_frame(projectm_handle instance)
{
    const float hue = preset_hue(instance->preset_path);
    const float value = 0.2f + 0.8f * fminf(1.0f, instance->level * 2.0f);
    const float saturation = 0.8f;
    const float sector = hue * 6.0f;
    const float f = sector - floorf(sector);
    const float p = value * (1 - saturation);
    const float q = value * (1 - saturation * f);
    const float t = value * (1 - saturation * (1 - f));
    float r, g, b;
    switch ((int) sector % 6) {
        case 0: r = value; g = t; b = p; break;
        case 1: r = q; g = value; b = p; break;
        case 2: r = p; g = value; b = t; break;
        case 3: r = p; g = q; b = value; break;
        case 4: r = t; g = p; b = value; break;
        default: r = value; g = p; b = q; break;
    }
    glClearColor(r, g, b, 1.0f);
    glClear(GL_COLOR_BUFFER_BIT);
}
