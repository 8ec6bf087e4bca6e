# Unpacks the AARs given; compiles all resources into target/app.ap_ and R.
set -e
cd target; rm -rf aar classes; mkdir -p aar classes
for f in "$@"; do d=aar/${f##*/}; unzip -qo "$f" -d "$d"; unzip -qo "$d/classes.jar" -d classes; done
sed -i 's/<id /<item type="id" /;s/format="[^"]*" name="android:/name="android:/g;s/@id\//@+id\//g' aar/*/res/*/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $(printf ' -S %s' aar/*/res) -J aar -F app.ap_ \
  --extra-packages com.pelvitro.iu$(sed -n 's/.*package="\([^"]*\).*/:\1/p' aar/*/AndroidManifest.xml | tr -d '\n')
javac -d classes $(find aar -name R.java)
