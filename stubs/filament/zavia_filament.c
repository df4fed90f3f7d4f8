/*
 * Stand-in for Zavia's native 3D renderer (libzavia-filament.so). It is NOT the real renderer:
 * it is a small software rasterizer behind the same JNI natives that FilamentBridge declares,
 * so that the 3D view, its probe and its tests can run where the real renderer can't be had.
 *
 * It clears to the sky colour and draws each renderable's triangles flat-shaded in its material
 * colour (Lambert term from the fixed light, or the sun in the solar study, plus ambient) with a
 * depth buffer; transparent renderables are blended after the opaque ones, in creation order.
 * Textures only tint their material with their average colour. Shadows and post-processing are
 * not drawn. The arguments are the ones FilamentView3D passes, which differ from some of the
 * parameter names in FilamentBridge (see the comments on each function).
 *
 * Built by the Maven build (pom.xml) with gcc into target/filament/libzavia-filament.so.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define JNI_NAME(name) Java_com_ralranor_sweethome3d_swing_FilamentBridge_##name

/* Handles are 1-based indexes into growing tables; a destroyed slot stays NULL. */
typedef struct {
  void **items;
  int size;
} Table;

typedef struct {
  int vertexCount;
  float positions[];
} Geometry;

typedef struct {
  float rgb[3];
} Texture;

typedef struct {
  float rgb[3];
  float alpha;
  int cull; /* Java 3D cull face: 0 none, 1 back, 2 front */
} Material;

typedef struct {
  jlong geometry;
  jlong material;
  float model[16]; /* local to world, column-major */
  int transparent;
} Renderable;

typedef struct {
  int width, height;
  float sky[3], ambient[3];
  float light[3];   /* direction the light travels, normalized */
  float lightScale; /* 1, or the sun intensity / 9 in the solar study */
  double camera[16]; /* camera to world, column-major, looking down -z */
  double fovDeg, nearCm, farCm;
  Table geometries, textures, materials, renderables;
  int *pixels;
  float *depth; /* 1 / distance in front of the camera, 0 = nothing drawn */
} Renderer;

static jlong tableAdd(Table *table, void *item) {
  void **items;
  if (item == NULL || (items = realloc(table->items, (table->size + 1) * sizeof(void *))) == NULL) {
    free(item);
    return 0;
  }
  table->items = items;
  table->items[table->size++] = item;
  return table->size;
}

static void *tableGet(Table *table, jlong id) {
  return id >= 1 && id <= table->size ? table->items[id - 1] : NULL;
}

static void tableRemove(Table *table, jlong id) {
  if (tableGet(table, id) != NULL) {
    free(table->items[id - 1]);
    table->items[id - 1] = NULL;
  }
}

static void tableClear(Table *table) {
  for (int i = 0; i < table->size; i++) {
    free(table->items[i]);
  }
  free(table->items);
  table->items = NULL;
  table->size = 0;
}

static Renderer *renderer(jlong context) {
  return (Renderer *)(intptr_t)context;
}

static void normalize(float *v) {
  float length = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  if (length > 0) {
    v[0] /= length;
    v[1] /= length;
    v[2] /= length;
  }
}

static int resize(Renderer *r, int width, int height) {
  int *pixels = malloc((size_t)width * height * sizeof(int));
  float *depth = malloc((size_t)width * height * sizeof(float));
  if (pixels == NULL || depth == NULL) {
    free(pixels);
    free(depth);
    return 0;
  }
  free(r->pixels);
  free(r->depth);
  r->pixels = pixels;
  r->depth = depth;
  r->width = width;
  r->height = height;
  return 1;
}

/* (width, height, lit material bytes, transparent material bytes, post-processing disabled) */
JNIEXPORT jlong JNICALL JNI_NAME(nCreate)(JNIEnv *env, jclass cls, jint width, jint height,
    jbyteArray opaque, jbyteArray transparent, jboolean postProcessingDisabled) {
  if (width < 1 || height < 1 || opaque == NULL || transparent == NULL
      || (*env)->GetArrayLength(env, opaque) == 0 || (*env)->GetArrayLength(env, transparent) == 0) {
    return 0;
  }
  Renderer *r = calloc(1, sizeof(Renderer));
  if (r == NULL || !resize(r, width, height)) {
    free(r);
    return 0;
  }
  float light[3] = {0.45f, -1, -0.6f};
  memcpy(r->light, light, sizeof light);
  normalize(r->light);
  r->lightScale = 1;
  for (int i = 0; i < 3; i++) {
    r->sky[i] = 1;
    r->ambient[i] = 0.5f;
  }
  r->camera[0] = r->camera[5] = r->camera[10] = r->camera[15] = 1;
  r->fovDeg = 63;
  r->nearCm = 2.5;
  r->farCm = 1e6;
  return (jlong)(intptr_t)r;
}

JNIEXPORT jstring JNICALL JNI_NAME(nBackend)(JNIEnv *env, jclass cls, jlong context) {
  return (*env)->NewStringUTF(env, "Zavia stand-in software renderer");
}

JNIEXPORT void JNICALL JNI_NAME(nResize)(JNIEnv *env, jclass cls, jlong context, jint width, jint height) {
  Renderer *r = renderer(context);
  if (r != NULL && width >= 1 && height >= 1 && (width != r->width || height != r->height)) {
    resize(r, width, height);
  }
}

/* (sky RGB, ambient RGB, fixed light direction, light intensity, light factor, profile) */
JNIEXPORT void JNICALL JNI_NAME(nSetEnvironment)(JNIEnv *env, jclass cls, jlong context,
    jfloat skyRed, jfloat skyGreen, jfloat skyBlue, jfloat ambientRed, jfloat ambientGreen,
    jfloat ambientBlue, jfloat lightX, jfloat lightY, jfloat lightZ, jfloat intensity,
    jfloat factor, jint profile) {
  Renderer *r = renderer(context);
  if (r == NULL) {
    return;
  }
  float sky[3] = {skyRed, skyGreen, skyBlue}, ambient[3] = {ambientRed, ambientGreen, ambientBlue};
  float light[3] = {lightX, lightY, lightZ};
  memcpy(r->sky, sky, sizeof sky);
  memcpy(r->ambient, ambient, sizeof ambient);
  memcpy(r->light, light, sizeof light);
  normalize(r->light);
  r->lightScale = 1;
}

/* (direction the sunlight travels, intensity 0..9, wrap, shadow far): solar study only */
JNIEXPORT void JNICALL JNI_NAME(nSetSun)(JNIEnv *env, jclass cls, jlong context,
    jfloat directionX, jfloat directionY, jfloat directionZ, jfloat intensity, jfloat wrap,
    jfloat shadowFar) {
  Renderer *r = renderer(context);
  if (r == NULL) {
    return;
  }
  float light[3] = {directionX, directionY, directionZ};
  memcpy(r->light, light, sizeof light);
  normalize(r->light);
  r->lightScale = intensity / 9;
}

/* (positions[3n], normals[3n], uvs[2n], n = vertex count): a non-indexed triangle list */
JNIEXPORT jlong JNICALL JNI_NAME(nCreateGeometry)(JNIEnv *env, jclass cls, jlong context,
    jfloatArray positions, jfloatArray normals, jfloatArray uvs, jint vertexCount) {
  Renderer *r = renderer(context);
  if (r == NULL || positions == NULL || vertexCount < 0
      || (*env)->GetArrayLength(env, positions) < 3 * vertexCount) {
    return 0;
  }
  Geometry *geometry = malloc(sizeof(Geometry) + 3 * (size_t)vertexCount * sizeof(float));
  if (geometry == NULL) {
    return 0;
  }
  geometry->vertexCount = vertexCount;
  (*env)->GetFloatArrayRegion(env, positions, 0, 3 * vertexCount, geometry->positions);
  return tableAdd(&r->geometries, geometry);
}

JNIEXPORT void JNICALL JNI_NAME(nDestroyGeometry)(JNIEnv *env, jclass cls, jlong context, jlong geometry) {
  if (renderer(context) != NULL) {
    tableRemove(&renderer(context)->geometries, geometry);
  }
}

/* (width, height, ARGB pixels, rows bottom to top): kept as its average colour */
JNIEXPORT jlong JNICALL JNI_NAME(nCreateTexture)(JNIEnv *env, jclass cls, jlong context,
    jint width, jint height, jintArray argb) {
  Renderer *r = renderer(context);
  jsize count = argb != NULL ? (*env)->GetArrayLength(env, argb) : 0;
  if (r == NULL || width < 1 || height < 1 || count < width * height) {
    return 0;
  }
  Texture *texture = calloc(1, sizeof(Texture));
  jint *pixels = (*env)->GetIntArrayElements(env, argb, NULL);
  if (texture == NULL || pixels == NULL) {
    free(texture);
    return 0;
  }
  double sum[3] = {0, 0, 0};
  for (jsize i = 0; i < width * height; i++) {
    for (int c = 0; c < 3; c++) {
      sum[c] += (pixels[i] >> (16 - 8 * c)) & 0xff;
    }
  }
  (*env)->ReleaseIntArrayElements(env, argb, pixels, JNI_ABORT);
  for (int c = 0; c < 3; c++) {
    texture->rgb[c] = (float)(sum[c] / (255.0 * width * height));
  }
  return tableAdd(&r->textures, texture);
}

JNIEXPORT void JNICALL JNI_NAME(nDestroyTexture)(JNIEnv *env, jclass cls, jlong context, jlong texture) {
  if (renderer(context) != NULL) {
    tableRemove(&renderer(context)->textures, texture);
  }
}

/* (transparent, r, g, b, opacity, roughness, metallic, texture or 0, Java 3D cull face) */
JNIEXPORT jlong JNICALL JNI_NAME(nCreateMaterial)(JNIEnv *env, jclass cls, jlong context,
    jboolean transparent, jfloat red, jfloat green, jfloat blue, jfloat alpha, jfloat roughness,
    jfloat metallic, jlong textureId, jint cullFace) {
  Renderer *r = renderer(context);
  if (r == NULL) {
    return 0;
  }
  Material *material = calloc(1, sizeof(Material));
  if (material == NULL) {
    return 0;
  }
  Texture *texture = tableGet(&r->textures, textureId);
  float rgb[3] = {red, green, blue};
  for (int c = 0; c < 3; c++) {
    material->rgb[c] = rgb[c] * (texture != NULL ? texture->rgb[c] : 1);
  }
  material->alpha = transparent ? alpha : 1;
  material->cull = cullFace;
  return tableAdd(&r->materials, material);
}

JNIEXPORT void JNICALL JNI_NAME(nDestroyMaterial)(JNIEnv *env, jclass cls, jlong context, jlong material) {
  if (renderer(context) != NULL) {
    tableRemove(&renderer(context)->materials, material);
  }
}

/* (geometry, material, float[16] local to world column-major, local bounds, transparent) */
JNIEXPORT jint JNICALL JNI_NAME(nCreateRenderable)(JNIEnv *env, jclass cls, jlong context,
    jlong geometry, jlong material, jfloatArray model, jfloatArray localBounds, jboolean transparent) {
  Renderer *r = renderer(context);
  if (r == NULL || model == NULL || (*env)->GetArrayLength(env, model) < 16) {
    return 0;
  }
  Renderable *renderable = calloc(1, sizeof(Renderable));
  if (renderable == NULL) {
    return 0;
  }
  renderable->geometry = geometry;
  renderable->material = material;
  renderable->transparent = transparent;
  (*env)->GetFloatArrayRegion(env, model, 0, 16, renderable->model);
  return (jint)tableAdd(&r->renderables, renderable);
}

JNIEXPORT void JNICALL JNI_NAME(nSetTransform)(JNIEnv *env, jclass cls, jlong context,
    jint renderableId, jfloatArray model) {
  Renderable *renderable = renderer(context) != NULL
      ? tableGet(&renderer(context)->renderables, renderableId) : NULL;
  if (renderable != NULL && model != NULL && (*env)->GetArrayLength(env, model) >= 16) {
    (*env)->GetFloatArrayRegion(env, model, 0, 16, renderable->model);
  }
}

JNIEXPORT void JNICALL JNI_NAME(nDestroyRenderable)(JNIEnv *env, jclass cls, jlong context, jint renderable) {
  if (renderer(context) != NULL) {
    tableRemove(&renderer(context)->renderables, renderable);
  }
}

/* (camera to world double[16] column-major, horizontal field of view in degrees, near, far) */
JNIEXPORT void JNICALL JNI_NAME(nSetCamera)(JNIEnv *env, jclass cls, jlong context,
    jdoubleArray camera, jdouble fovDeg, jdouble nearCm, jdouble farCm) {
  Renderer *r = renderer(context);
  if (r == NULL || camera == NULL || (*env)->GetArrayLength(env, camera) < 16) {
    return;
  }
  (*env)->GetDoubleArrayRegion(env, camera, 0, 16, r->camera);
  r->fovDeg = fovDeg;
  r->nearCm = nearCm;
  r->farCm = farCm;
}

static int pack(const float *rgb) {
  int color = 0;
  for (int c = 0; c < 3; c++) {
    float v = rgb[c] < 0 ? 0 : rgb[c] > 1 ? 1 : rgb[c];
    color = (color << 8) | (int)(v * 255 + 0.5f);
  }
  return color;
}

/* Fills a triangle given in screen x, y and 1/depth, with pixel centres at half pixels. */
static void fill(Renderer *r, const double v[3][3], const float *rgb, float alpha, int blend) {
  double area = (v[1][0] - v[0][0]) * (v[2][1] - v[0][1]) - (v[1][1] - v[0][1]) * (v[2][0] - v[0][0]);
  if (area == 0) {
    return;
  }
  int x0 = (int)floor(fmin(v[0][0], fmin(v[1][0], v[2][0])));
  int x1 = (int)ceil(fmax(v[0][0], fmax(v[1][0], v[2][0])));
  int y0 = (int)floor(fmin(v[0][1], fmin(v[1][1], v[2][1])));
  int y1 = (int)ceil(fmax(v[0][1], fmax(v[1][1], v[2][1])));
  x0 = x0 < 0 ? 0 : x0;
  y0 = y0 < 0 ? 0 : y0;
  x1 = x1 > r->width ? r->width : x1;
  y1 = y1 > r->height ? r->height : y1;
  int color = pack(rgb);
  for (int y = y0; y < y1; y++) {
    for (int x = x0; x < x1; x++) {
      double px = x + 0.5, py = y + 0.5, w[3];
      for (int i = 0; i < 3; i++) {
        const double *a = v[(i + 1) % 3], *b = v[(i + 2) % 3];
        w[i] = ((b[0] - a[0]) * (py - a[1]) - (b[1] - a[1]) * (px - a[0])) / area;
      }
      if (w[0] < 0 || w[1] < 0 || w[2] < 0) {
        continue;
      }
      float inverseDepth = (float)(w[0] * v[0][2] + w[1] * v[1][2] + w[2] * v[2][2]);
      int index = y * r->width + x;
      if (inverseDepth <= r->depth[index] || inverseDepth < 1 / r->farCm) {
        continue;
      }
      if (!blend) {
        r->depth[index] = inverseDepth;
        r->pixels[index] = color;
      } else {
        int old = r->pixels[index], mixed = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
          float channel = alpha * ((color >> shift) & 0xff) + (1 - alpha) * ((old >> shift) & 0xff);
          mixed |= (int)(channel + 0.5f) << shift;
        }
        r->pixels[index] = mixed;
      }
    }
  }
}

/* Draws one renderable's triangles: cull, shade, clip against the near plane and fill. */
static void draw(Renderer *r, const Renderable *renderable, int blend) {
  Geometry *geometry = tableGet(&r->geometries, renderable->geometry);
  Material *material = tableGet(&r->materials, renderable->material);
  if (geometry == NULL || material == NULL) {
    return;
  }
  const float *m = renderable->model;
  const double *c = r->camera;
  /* A mirroring matrix reverses the winding of the front faces */
  double determinant = m[0] * (m[5] * m[10] - m[9] * m[6]) - m[4] * (m[1] * m[10] - m[9] * m[2])
      + m[8] * (m[1] * m[6] - m[5] * m[2]);
  double focal = r->width / 2.0 / tan(r->fovDeg * M_PI / 360);
  for (int t = 0; t + 2 < geometry->vertexCount; t += 3) {
    double world[3][3], view[4][3];
    for (int i = 0; i < 3; i++) {
      const float *p = geometry->positions + 3 * (t + i);
      for (int a = 0; a < 3; a++) {
        world[i][a] = m[a] * p[0] + m[4 + a] * p[1] + m[8 + a] * p[2] + m[12 + a];
      }
    }
    double e1[3], e2[3], normal[3], toEye[3];
    for (int a = 0; a < 3; a++) {
      e1[a] = world[1][a] - world[0][a];
      e2[a] = world[2][a] - world[0][a];
      toEye[a] = c[12 + a] - world[0][a];
    }
    normal[0] = e1[1] * e2[2] - e1[2] * e2[1];
    normal[1] = e1[2] * e2[0] - e1[0] * e2[2];
    normal[2] = e1[0] * e2[1] - e1[1] * e2[0];
    double length = sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
    if (length == 0) {
      continue;
    }
    double facing = (normal[0] * toEye[0] + normal[1] * toEye[1] + normal[2] * toEye[2])
        * (determinant < 0 ? -1 : 1);
    if ((material->cull == 1 && facing <= 0) || (material->cull == 2 && facing >= 0)) {
      continue;
    }
    /* Lit on the side seen from the camera */
    double side = (normal[0] * toEye[0] + normal[1] * toEye[1] + normal[2] * toEye[2]) < 0 ? -1 : 1;
    double lambert = -side * (normal[0] * r->light[0] + normal[1] * r->light[1]
        + normal[2] * r->light[2]) / length;
    float rgb[3];
    for (int a = 0; a < 3; a++) {
      rgb[a] = material->rgb[a] * (0.4f * r->ambient[a]
          + 0.7f * r->lightScale * (float)(lambert > 0 ? lambert : 0));
    }
    /* World to camera: the camera matrix is a rotation and a translation */
    for (int i = 0; i < 3; i++) {
      double d[3] = {world[i][0] - c[12], world[i][1] - c[13], world[i][2] - c[14]};
      for (int a = 0; a < 3; a++) {
        view[i][a] = c[4 * a] * d[0] + c[4 * a + 1] * d[1] + c[4 * a + 2] * d[2];
      }
    }
    /* Clips the triangle against the near plane z = -near */
    double clipped[4][3];
    int count = 0;
    for (int i = 0; i < 3; i++) {
      const double *a = view[i], *b = view[(i + 1) % 3];
      int aIn = a[2] <= -r->nearCm, bIn = b[2] <= -r->nearCm;
      if (aIn) {
        memcpy(clipped[count++], a, sizeof clipped[0]);
      }
      if (aIn != bIn) {
        double k = (-r->nearCm - a[2]) / (b[2] - a[2]);
        for (int j = 0; j < 3; j++) {
          clipped[count][j] = a[j] + k * (b[j] - a[j]);
        }
        count++;
      }
    }
    double screen[4][3];
    for (int i = 0; i < count; i++) {
      double depth = -clipped[i][2];
      screen[i][0] = r->width / 2.0 + focal * clipped[i][0] / depth;
      screen[i][1] = r->height / 2.0 - focal * clipped[i][1] / depth;
      screen[i][2] = 1 / depth;
    }
    for (int i = 1; i + 1 < count; i++) {
      double triangle[3][3];
      memcpy(triangle[0], screen[0], sizeof triangle[0]);
      memcpy(triangle[1], screen[i], sizeof triangle[0]);
      memcpy(triangle[2], screen[i + 1], sizeof triangle[0]);
      fill(r, (const double (*)[3])triangle, rgb, material->alpha, blend);
    }
  }
}

/* Writes the frame into int[width * height] as 0xRRGGBB, top row first, and returns 1. */
JNIEXPORT jint JNICALL JNI_NAME(nRender)(JNIEnv *env, jclass cls, jlong context, jintArray argb) {
  Renderer *r = renderer(context);
  if (r == NULL || argb == NULL || (*env)->GetArrayLength(env, argb) < r->width * r->height) {
    return -1;
  }
  int sky = pack(r->sky);
  for (int i = 0; i < r->width * r->height; i++) {
    r->pixels[i] = sky;
    r->depth[i] = 0;
  }
  for (int pass = 0; pass < 2; pass++) {
    for (int i = 0; i < r->renderables.size; i++) {
      Renderable *renderable = r->renderables.items[i];
      if (renderable != NULL && renderable->transparent == pass) {
        draw(r, renderable, pass);
      }
    }
  }
  (*env)->SetIntArrayRegion(env, argb, 0, r->width * r->height, r->pixels);
  return 1;
}

JNIEXPORT void JNICALL JNI_NAME(nDestroy)(JNIEnv *env, jclass cls, jlong context) {
  Renderer *r = renderer(context);
  if (r == NULL) {
    return;
  }
  tableClear(&r->geometries);
  tableClear(&r->textures);
  tableClear(&r->materials);
  tableClear(&r->renderables);
  free(r->pixels);
  free(r->depth);
  free(r);
}
